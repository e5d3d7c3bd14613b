// Stand-in for the XBRL library's template: here only the scheme of its contexts.
package net.obsavex.xbrl.excel.template;

public class XmtTemplate {

    private final Instance instance;

    public XmtTemplate(String scheme) {
        this.instance = new Instance(new Contexts(scheme));
    }

    public Instance getInstance() {
        return instance;
    }

    /** The template's XBRL instance. */
    public static class Instance {
        private final Contexts contexts;

        Instance(Contexts contexts) {
            this.contexts = contexts;
        }

        public Contexts getContexts() {
            return contexts;
        }
    }

    /** The instance's contexts; scheme is that of their identifiers. */
    public static class Contexts {
        public final String scheme;

        Contexts(String scheme) {
            this.scheme = scheme;
        }
    }
}
