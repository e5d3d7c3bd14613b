// Stand-in for the XBRL library's SpreadJS cell, which may carry its mapped name in a tag.
package net.obsavex.xbrl.excel.spreadjs;

import org.apache.poi.ss.usermodel.Cell;

public interface SpreadCell extends Cell {

    Object getTag();
}
