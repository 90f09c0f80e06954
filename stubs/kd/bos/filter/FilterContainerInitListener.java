// Stand-in for the platform's filter-container init listener.
package kd.bos.filter;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent event);
}
