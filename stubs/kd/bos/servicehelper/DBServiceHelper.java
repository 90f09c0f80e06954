// Stand-in for the platform's database service: new ids from the store.
package kd.bos.servicehelper;

public class DBServiceHelper {
    public static String genStringId() {
        return String.valueOf(host.Store.current().genId());
    }
}
