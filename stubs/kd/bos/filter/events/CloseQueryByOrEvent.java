// Stand-in for the platform's event deciding whether a list filter may combine conditions with "or".
package kd.bos.filter.events;

public class CloseQueryByOrEvent {
    private boolean queryByOr = true;

    public boolean isQueryByOr() {
        return queryByOr;
    }

    public void setQueryByOr(boolean queryByOr) {
        this.queryByOr = queryByOr;
    }
}
