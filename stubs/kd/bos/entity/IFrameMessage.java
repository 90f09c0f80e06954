// Stand-in for the platform's message to an embedded frame: its type.
package kd.bos.entity;

public class IFrameMessage {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
