// Stand-in for the XBRL library's INI file reader: [section] lines, key=value lines, ; and # comments.
package org.xbrl.word.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class IniReader {

    private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

    /** A missing file throws. */
    public IniReader(String fileName) throws IOException {
        Map<String, String> section = new HashMap<String, String>();
        sections.put("", section);
        for (String line : Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                section = new HashMap<String, String>();
                sections.put(line.substring(1, line.length() - 1).trim(), section);
            } else if (!line.startsWith(";") && !line.startsWith("#") && line.indexOf('=') > 0) {
                section.put(line.substring(0, line.indexOf('=')).trim(), unescape(line.substring(line.indexOf('=') + 1).trim()));
            }
        }
    }

    /** Null for an unknown section or key. */
    public String getValue(String section, String key) {
        Map<String, String> values = sections.get(section);
        return values == null ? null : values.get(key);
    }

    /** \n, \r, \t and \\ in a value stand for the characters they name. */
    private static String unescape(String value) {
        return value.replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t").replace("\\\\", "\\");
    }
}
