// Stand-in for the platform's mapped column.
package net.obsavex.cloud.word.data2db;

public class Data2DbColumn {

    private final String name;
    private final boolean fileControl;

    public Data2DbColumn(String name, boolean fileControl) {
        this.name = name;
        this.fileControl = fileControl;
    }

    public String getName() {
        return name;
    }

    /** The column names a file attached to the report. */
    public boolean isFileControl() {
        return fileControl;
    }
}
