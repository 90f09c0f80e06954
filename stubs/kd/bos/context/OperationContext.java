// Stand-in for the platform's operation context of a request: the form and the method the request runs (unset by default; the host's request is one command).
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    private String formName;
    private String opMethod;

    public static OperationContext get() {
        return CURRENT.get();
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }
}
