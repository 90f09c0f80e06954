// Stand-in for the platform's list model: the entity a list shows.
package kd.bos.entity.datamodel;

public interface IListModel {
    String getEntityId();
}
