// Stand-in for the XML library's document, on the JDK's DOM.
package system.qizx.xdm;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class XdmDocument {

    private Element root;

    public void load(String fileName) throws Exception {
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.File(fileName)).getDocumentElement();
    }

    public Element getDocumentElement() {
        return root;
    }
}
