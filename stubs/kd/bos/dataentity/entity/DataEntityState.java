// Stand-in for the platform's data entity state: whether an object was read from the store.
package kd.bos.dataentity.entity;

public class DataEntityState implements java.io.Serializable {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
