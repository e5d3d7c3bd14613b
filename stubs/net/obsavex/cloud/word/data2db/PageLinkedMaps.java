// Stand-in for the platform's page list: Normal.page, page name to the names of the items on that page.
package net.obsavex.cloud.word.data2db;

import java.util.LinkedHashMap;
import java.util.List;

public class PageLinkedMaps extends LinkedHashMap<String, List<String>> {
    private static final long serialVersionUID = 1L;
}
