// Stand-in for the platform's code rule of a bill: whether its number may be changed.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private boolean isModifiable;

    public boolean getIsModifiable() {
        return isModifiable;
    }

    public void setIsModifiable(boolean isModifiable) {
        this.isModifiable = isModifiable;
    }
}
