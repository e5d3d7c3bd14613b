// Stand-in for the XBRL library's Int32 helper.
package system.lang;

public class Int32 {

    /** The number in the text, or the default when the text is empty or not a number. */
    public static int parse(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
