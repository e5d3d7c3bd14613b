// Stand-in for the XBRL library's layout of a tuple: the range of each of its mapping nodes.
package net.obsavex.xbrl.excel;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.excel.template.mapping.IMapInfo;

public class XlRangeContext {

    /** The range of the tuple being laid out. */
    public XlRange currRange;

    private final Map<IMapInfo, XlRange> ranges = new HashMap<IMapInfo, XlRange>();

    /** Null for a node that was not laid out. */
    public XlRange getXlRange(IMapInfo info) {
        return ranges.get(info);
    }

    public void setXlRange(IMapInfo info, XlRange range) {
        ranges.put(info, range);
    }
}
