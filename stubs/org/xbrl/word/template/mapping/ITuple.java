// Stand-in for the Word template library's tuple mapping type: named only in a signature here.
package org.xbrl.word.template.mapping;

public interface ITuple {
}
