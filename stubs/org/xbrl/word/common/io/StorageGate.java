// Stand-in for the XBRL library's storage paths helper.
package org.xbrl.word.common.io;

import org.apache.commons.lang.StringUtils;

public class StorageGate {

    /** Joins two path parts with one '/', an empty part giving the other as it is. */
    public static String makePath(String parent, String child) {
        if (StringUtils.isEmpty(parent)) {
            return child;
        }
        if (StringUtils.isEmpty(child)) {
            return parent;
        }
        return StringUtils.stripEnd(parent, "/\\") + "/" + StringUtils.stripStart(child, "/\\");
    }
}
