// Stand-in for the platform's event before a lookup prepares the orgs whose data it offers.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class BeforeF7PrepareUserOrgsEvent extends EventObject {
    private List<Long> userOrgIds;

    public BeforeF7PrepareUserOrgsEvent(Object source, List<Long> userOrgIds) {
        super(source);
        this.userOrgIds = userOrgIds;
    }

    public List<Long> getUserOrgIds() {
        return userOrgIds;
    }

    public void setUserOrgIds(List<Long> userOrgIds) {
        this.userOrgIds = userOrgIds;
    }
}
