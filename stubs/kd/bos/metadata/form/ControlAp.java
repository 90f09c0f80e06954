// Stand-in for the platform's control design: a control's key and the states it shows in ("init,new,edit,view").
package kd.bos.metadata.form;

public class ControlAp<T> {
    private final String key;
    private final String visible;

    public ControlAp(String key, String visible) {
        this.key = key;
        this.visible = visible;
    }

    public String getKey() {
        return key;
    }

    public String getVisible() {
        return visible;
    }
}
