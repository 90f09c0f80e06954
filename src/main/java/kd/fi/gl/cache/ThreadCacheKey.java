/*
 * Builds thread-cache keys for looking up an org id or a book type id by number, by appending the
 * number to a fixed prefix.
 */
package kd.fi.gl.cache;

/**
 * 线程缓存的键：按查询参数组成
 */
public class ThreadCacheKey {

    public static String getOrgIdByNumberKey(String orgNumber) {
        return "gl.orgIdByNumber." + orgNumber;
    }

    public static String getAccountBookIdByNumberKey(String booktypeNumber) {
        return "gl.bookTypeIdByNumber." + booktypeNumber;
    }
}
