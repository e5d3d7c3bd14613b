// Stand-in for the Word template library's mapping: the <item name table column fileControl> elements of Normal.map.
package org.xbrl.word.template.mapping;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import system.qizx.xdm.XdmDocument;

public class DocumentMapping {

    private final Map<String, Item> items = new HashMap<String, Item>();

    public void load(XdmDocument doc) {
        NodeList nodes = doc.getDocumentElement().getElementsByTagName("item");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            items.put(e.getAttribute("name"), new Item(e.getAttribute("table"), e.getAttribute("column"),
                    Boolean.parseBoolean(e.getAttribute("fileControl"))));
        }
    }

    /** The mapped item with this name, or null. */
    public Item getItem(String name) {
        return items.get(name);
    }

    /** A mapped item: the table and column its value is kept in. */
    public static class Item {
        private final String table;
        private final String column;
        private final boolean fileControl;

        Item(String table, String column, boolean fileControl) {
            this.table = table;
            this.column = column;
            this.fileControl = fileControl;
        }

        public String getTable() { return table; }
        public String getColumn() { return column; }
        /** The column names a file attached to the report. */
        public boolean isFileControl() { return fileControl; }
    }
}
