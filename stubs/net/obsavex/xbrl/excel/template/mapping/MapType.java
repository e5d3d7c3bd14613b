// Stand-in for the XBRL library's kinds of mapping node.
package net.obsavex.xbrl.excel.template.mapping;

public enum MapType {
    Item, Measure, Tuple, Multiple, Parameter
}
