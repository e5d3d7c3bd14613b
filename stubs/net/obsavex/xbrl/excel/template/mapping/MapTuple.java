// Stand-in for the XBRL library's tuple mapping: a template row repeated for each row of a table.
package net.obsavex.xbrl.excel.template.mapping;

import java.util.List;

import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.report.IBuilder;

import org.xbrl.word.template.mapping.ITuple;

public class MapTuple implements IMapInfo, ITuple {

    private final String name;
    private final String concept;
    private final List<IMapInfo> children;

    public MapTuple(String name, String concept, List<IMapInfo> children) {
        this.name = name;
        this.concept = concept;
        this.children = children;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<IMapInfo> getChildren() {
        return children;
    }

    @Override
    public MapType getMapType() {
        return MapType.Tuple;
    }

    public String getConcept() {
        return concept;
    }

    /**
     * Lays out the tuple at context.currRange and each descendant at the cells of its defined name
     * on the same sheet; a name that resolves to nothing gets no range.
     */
    public void computeXY(IBuilder builder, XlRangeContext context) {
        context.setXlRange(this, context.currRange);
        layout(builder, context, this);
    }

    private static void layout(IBuilder builder, XlRangeContext context, IMapInfo parent) {
        for (IMapInfo child : parent.getChildren()) {
            Range range = builder.getRange(context.currRange.getWorkSheet(), child.getName());
            if (range != null) {
                context.setXlRange(child, XlRange.create(range));
            }
            if (child.getChildren() != null) {
                layout(builder, context, child);
            }
        }
    }
}
