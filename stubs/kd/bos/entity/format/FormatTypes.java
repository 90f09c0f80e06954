// Stand-in for the platform's format types.
package kd.bos.entity.format;

public enum FormatTypes {
    Date,
    Currency
}
