// Stand-in for the platform's languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language of the current request. */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }
}
