// Stand-in for the platform's huge-IN setting: how many values an IN filter holds before the platform moves them to a temporary table (system property orm.hugein.threshold, default 500).
package kd.bos.orm.query.hugein;

public class HugeInConfig {
    public static int inThreshold() {
        return Integer.getInteger("orm.hugein.threshold", 500);
    }
}
