// Stand-in for the platform's before-import event of a bill: the source row (field maps, basedata as {number|id}) about to be imported.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    private boolean checkImportable = true;

    /** Whether the host checks that the bill may be imported (a plugin may check it itself). */
    public void setCheckImportable(Boolean checkImportable) {
        this.checkImportable = checkImportable;
    }

    public boolean isCheckImportable() {
        return checkImportable;
    }
}
