// Stand-in for the platform's bill data model: a data model whose bill has a primary key.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    Object getPKValue();
}
