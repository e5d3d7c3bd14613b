// Stand-in for the XBRL library's TaxonomySet: named only in IBuilder's signatures.
package net.obsavex.xbrl.core;

public class TaxonomySet {
}
