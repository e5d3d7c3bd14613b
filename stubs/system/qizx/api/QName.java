// Stand-in for the XML library's qualified name: named only in IBuilder's signatures.
package system.qizx.api;

public class QName {
}
