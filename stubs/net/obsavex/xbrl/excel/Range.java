// Stand-in for the XBRL library's cell range, on POI: a block of cells of one sheet, read and written at its first cell.
package net.obsavex.xbrl.excel;

import java.util.Date;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class Range {

    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+(\\.\\d+)?");

    private final Sheet sheet;
    private final int firstRow;
    private final int firstColumn;
    private final int lastColumn;

    public Range(Sheet sheet, int firstRow, int firstColumn, int lastColumn) {
        this.sheet = sheet;
        this.firstRow = firstRow;
        this.firstColumn = firstColumn;
        this.lastColumn = lastColumn;
    }

    public Sheet getWorkSheet() {
        return sheet;
    }

    public int getRowIndex() {
        return firstRow;
    }

    public int getColIndex() {
        return firstColumn;
    }

    /** How many columns the range spans. */
    public int getColumns() {
        return lastColumn - firstColumn + 1;
    }

    /** The first cell's text as Excel shows it. */
    public String text() {
        Row row = sheet.getRow(firstRow);
        Cell cell = row == null ? null : row.getCell(firstColumn);
        return cell == null ? "" : new DataFormatter().formatCellValue(cell);
    }

    /**
     * Typed as into Excel: a number stays a number unless the cell is formatted as text ("@"), and
     * an empty text blanks the cell.
     */
    public void setText(String text) {
        Cell cell = cell();
        if (text == null || text.isEmpty()) {
            cell.setCellType(CellType.BLANK);
        } else if (NUMBER.matcher(text).matches() && !"@".equals(cell.getCellStyle().getDataFormatString())) {
            cell.setCellValue(Double.parseDouble(text));
        } else {
            cell.setCellValue(text);
        }
    }

    public void setValue(Object value) {
        if (value instanceof Number) {
            cell().setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            cell().setCellValue((Date) value);
        } else if (value instanceof Boolean) {
            cell().setCellValue((Boolean) value);
        } else {
            setText(value == null ? null : value.toString());
        }
    }

    private Cell cell() {
        Row row = sheet.getRow(firstRow);
        if (row == null) {
            row = sheet.createRow(firstRow);
        }
        Cell cell = row.getCell(firstColumn);
        return cell != null ? cell : row.createCell(firstColumn);
    }
}
