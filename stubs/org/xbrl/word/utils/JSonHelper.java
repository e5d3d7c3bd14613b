// Stand-in for the XBRL library's JSON helper, on Jackson.
package org.xbrl.word.utils;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Both readers parse with one shared Jackson ObjectMapper.
 */
public class JSonHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T readValue(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    public static <T> T fastParse(String json, Class<T> type) throws IOException {
        return readValue(json, type);
    }
}
