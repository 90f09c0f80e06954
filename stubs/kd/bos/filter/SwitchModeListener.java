// Stand-in for the platform's filter-mode switch listener (common filter / scheme filter).
package kd.bos.filter;

import java.util.EventObject;

public interface SwitchModeListener {
    void switchMode(EventObject event);
}
