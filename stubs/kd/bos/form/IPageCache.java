// Stand-in for the platform's page cache: string values kept for one open form.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    /** Keeps the changes (the stand-in's cache is kept at once). */
    default void saveChanges() {
    }

    /** The page the cache belongs to. */
    String getPageId();
}
