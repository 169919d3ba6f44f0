package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform: the rows of a query, read once.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();
    private int next;

    public DataSet(List<Map<String, Object>> rows) {
        rows.forEach(r -> this.rows.add(new Row(r)));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
