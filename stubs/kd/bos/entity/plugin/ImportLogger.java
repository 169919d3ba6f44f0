package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the host platform: keeps the messages of an import by line and counts the bills
 * that failed.
 */
public class ImportLogger {
    private final Map<Integer, List<String>> messages = new TreeMap<>();
    private int failed;

    public void log(int row, String message) {
        messages.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
    }

    /** Counts one more failed bill. */
    public void fail() {
        failed++;
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }
}
