// Stand-in for the XBRL library's XbrlInstance: named only in IBuilder's signatures.
package net.obsavex.xbrl.core;

public class XbrlInstance {
}
