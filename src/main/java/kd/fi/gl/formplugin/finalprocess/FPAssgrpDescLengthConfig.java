/*
 * This holds the maximum length of final-process assist group descriptions, read per entity from a
 * JVM system property with 50 as the fallback, and truncates descriptions to that length.
 */
package kd.fi.gl.formplugin.finalprocess;

/**
 * 期末处理方案中核算维度描述的长度：默认 50 个字符，可用系统属性 fi.gl.fp.assgrpdesc.length.&lt;表单&gt; 设置
 */
public class FPAssgrpDescLengthConfig {

    private static final int DEFAULT_LENGTH = 50;

    private final int maxLength;

    private FPAssgrpDescLengthConfig(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * 按表单取描述长度的设置
     */
    public static FPAssgrpDescLengthConfig fromProperty(String entityId) {
        // Integer.getInteger also falls back to 50 when the property is set but is not a valid
        // integer.
        return new FPAssgrpDescLengthConfig(Integer.getInteger("fi.gl.fp.assgrpdesc.length." + entityId, DEFAULT_LENGTH));
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * 描述超长时截取前 maxLength 个字符
     */
    public String cut(String desc) {
        return desc.length() <= maxLength ? desc : desc.substring(0, maxLength);
    }
}
