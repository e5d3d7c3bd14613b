// Stand-in for the XBRL library's Fact: named only in IBuilder's signatures.
package net.obsavex.xbrl.core;

public class Fact {
}
