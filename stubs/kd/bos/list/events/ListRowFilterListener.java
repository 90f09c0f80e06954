// Stand-in for the platform's listener of a list filtered from its rows.
package kd.bos.list.events;

public interface ListRowFilterListener {
    void listRowFilter(ListRowFilterEvent e);
}
