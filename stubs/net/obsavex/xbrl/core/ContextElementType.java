// Stand-in for the XBRL library's ContextElementType: named only in IBuilder's signatures.
package net.obsavex.xbrl.core;

public class ContextElementType {
}
