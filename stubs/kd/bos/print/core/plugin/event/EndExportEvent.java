// Stand-in for the print engine's end-of-export event: the print attachment (the form printed).
package kd.bos.print.core.plugin.event;

public class EndExportEvent {
    private final PrtAttach prtAttach;

    public EndExportEvent(String formId) {
        this.prtAttach = new PrtAttach(formId);
    }

    public PrtAttach getPrtAttach() {
        return prtAttach;
    }

    /** The output of a print: the form it printed. */
    public static class PrtAttach {
        private final String formId;

        public PrtAttach(String formId) {
            this.formId = formId;
        }

        public String getFormId() {
            return formId;
        }
    }
}
