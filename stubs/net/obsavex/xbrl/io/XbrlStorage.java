// Stand-in for the XBRL library's XbrlStorage: named only in IBuilder's signatures.
package net.obsavex.xbrl.io;

public class XbrlStorage {
}
