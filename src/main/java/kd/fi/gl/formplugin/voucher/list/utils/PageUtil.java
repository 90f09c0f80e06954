package kd.fi.gl.formplugin.voucher.list.utils;

/**
 * 分页工具
 */
public class PageUtil {

    /**
     * 起始行所在页码（从 1 开始）；不分页（页大小不大于 0）时为 1
     */
    public static int getPageNumber(int start, int limit) {
        // For example, start 40 and limit 20 give 40/20+1 = page 3, and start 39 gives page 2.
        return limit <= 0 ? 1 : start / limit + 1;
    }
}
