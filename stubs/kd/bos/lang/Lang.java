// Stand-in for the platform's languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The locale of the language: zh_CN is simplified Chinese. */
    public java.util.Locale getLocale() {
        return this == zh_CN ? java.util.Locale.SIMPLIFIED_CHINESE : this == zh_TW ? java.util.Locale.TRADITIONAL_CHINESE : java.util.Locale.US;
    }

    /** The language of the current request. */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }
}
