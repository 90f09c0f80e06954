// Stand-in for the platform's before-lookup listener.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);

    /** Before the lookup prepares the orgs whose data it offers. */
    default void beforeF7PrepareUserOrgs(BeforeF7PrepareUserOrgsEvent e) {
    }
}
