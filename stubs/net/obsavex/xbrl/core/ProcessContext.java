// Stand-in for the XBRL library's ProcessContext: named only in IBuilder's signatures.
package net.obsavex.xbrl.core;

public class ProcessContext {
}
