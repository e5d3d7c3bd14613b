// Stand-in for the XBRL library's Excel bridge: loads a template workbook and the mapping file beside it.
package net.obsavex.xbrl.excel;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.obsavex.xbrl.excel.report.WorkbookFile;
import net.obsavex.xbrl.excel.template.XmtTemplate;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;
import net.obsavex.xbrl.excel.template.mapping.MapItem;
import net.obsavex.xbrl.excel.template.mapping.MapMultiple;
import net.obsavex.xbrl.excel.template.mapping.MapParameter;
import net.obsavex.xbrl.excel.template.mapping.MapTuple;
import net.obsavex.xbrl.excel.template.mapping.SheetMapping;
import net.obsavex.xbrl.excel.template.mapping.WorkbookMapping;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The mapping is the XML file with the workbook's base name (Template.xlsx: Template.xml):
 * &lt;workbook scheme&gt; holding &lt;sheet name table&gt; elements, which hold &lt;item name column
 * default concept&gt;, &lt;tuple name concept&gt; (holding items and tuples), &lt;multiple name column
 * default concept&gt; and &lt;parameter name paramId&gt;, each name a defined name of the workbook and
 * each column a "table.column".
 */
public class ExcelBridge {

    private ReportSetting reportSetting;

    /** The workbook comes from the input's byte stream, the mapping from beside its system id. */
    public WorkbookFile loadTemplateFile(InputSource input) throws Exception {
        Workbook workbook;
        try (InputStream in = input.getByteStream()) {
            workbook = new XSSFWorkbook(in);
        }
        String systemId = input.getSystemId();
        File mappingFile = new File(systemId.substring(0, systemId.lastIndexOf('.')) + ".xml");
        if (!mappingFile.isFile()) {
            return new WorkbookFile(workbook, null, new XmtTemplate(null));
        }
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mappingFile).getDocumentElement();
        WorkbookMapping mapping = new WorkbookMapping();
        for (Element sheet : children(root)) {
            SheetMapping sheetMapping = new SheetMapping(sheet.getAttribute("name"), sheet.getAttribute("table"));
            sheetMapping.getMapItems().addAll(readItems(sheet));
            mapping.getSheetMappings().add(sheetMapping);
        }
        return new WorkbookFile(workbook, mapping, new XmtTemplate(root.getAttribute("scheme")));
    }

    public void setReportSetting(ReportSetting reportSetting) {
        this.reportSetting = reportSetting;
    }

    private static List<IMapInfo> readItems(Element parent) {
        List<IMapInfo> items = new ArrayList<IMapInfo>();
        for (Element e : children(parent)) {
            String name = e.getAttribute("name");
            if ("item".equals(e.getTagName())) {
                items.add(new MapItem(name, e.getAttribute("column"), e.getAttribute("default"), e.getAttribute("concept")));
            } else if ("tuple".equals(e.getTagName())) {
                items.add(new MapTuple(name, e.getAttribute("concept"), readItems(e)));
            } else if ("multiple".equals(e.getTagName())) {
                items.add(new MapMultiple(name, e.getAttribute("column"), e.getAttribute("default"), e.getAttribute("concept")));
            } else if ("parameter".equals(e.getTagName())) {
                items.add(new MapParameter(name, e.getAttribute("paramId")));
            }
        }
        return items;
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                elements.add((Element) n);
            }
        }
        return elements;
    }
}
