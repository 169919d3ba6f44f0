package kd.scm.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON reading with Jackson.
 */
public class JacksonJsonUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Reads the JSON text as the given type; malformed text throws an UncheckedIOException. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return fromJSON(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the JSON text as the given type; malformed text throws an IOException. */
    public static <T> T fromJSON(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }
}
