// Stand-in for the platform's resource manager: returns the given text, with its arguments filled in.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }

    /** A text with its format arguments filled. */
    public static String loadResFormat(String text, String resourceId, String systemType, Object... args) {
        return loadKDString(text, resourceId, systemType, args);
    }
}
