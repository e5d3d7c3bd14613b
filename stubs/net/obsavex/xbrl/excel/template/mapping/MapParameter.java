// Stand-in for the XBRL library's parameter mapping: a cell that shows report parameters.
package net.obsavex.xbrl.excel.template.mapping;

import java.util.List;

public class MapParameter implements IMapInfo {

    private final String name;
    private final String paramId;

    public MapParameter(String name, String paramId) {
        this.name = name;
        this.paramId = paramId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<IMapInfo> getChildren() {
        return null;
    }

    @Override
    public MapType getMapType() {
        return MapType.Parameter;
    }

    /** One parameter name, or several separated by ',' or ';'. */
    public String getParamId() {
        return paramId;
    }
}
