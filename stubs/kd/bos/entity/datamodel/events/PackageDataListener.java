// Stand-in for the platform's package-data listener: hears each cell of a grid as it is packed for the screen.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
