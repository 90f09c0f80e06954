// Stand-in for the base module's configuration: how account queries run (system property kd.fi.bd.querypattern: OLD, NEW or COMPARE; default OLD).
package kd.fi.bd.configuration;

public class IMCConfig {
    /** OLD: the caller's own query; NEW: the account query facade; COMPARE: both, and they must agree. */
    public enum QueryPattern {
        OLD,
        NEW,
        COMPARE
    }

    public static QueryPattern getQueryPattern() {
        return QueryPattern.valueOf(System.getProperty("kd.fi.bd.querypattern", "OLD"));
    }
}
