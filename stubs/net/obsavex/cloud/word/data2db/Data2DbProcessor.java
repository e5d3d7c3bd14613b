// Stand-in for the platform's data-to-database helpers.
package net.obsavex.cloud.word.data2db;

import java.io.File;

public class Data2DbProcessor {

    /** A template is kept in the database when its folder holds its Normal.map. */
    public static boolean isDbStorage(String folder) {
        return new File(folder, "Normal.map").isFile();
    }

    /** The path with one kind of separator, '/'. */
    public static String UnityPrefix(String path) {
        return path.replace('\\', '/');
    }
}
