// Stand-in for the platform's localised text interface: the text in the current locale.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
