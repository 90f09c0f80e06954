package kd.fi.gl.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 总账通用工具
 */
public class GLUtil {

    /** 核算组织视图 */
    private static final String ACCOUNTING_ORG_VIEW = "10";

    /**
     * 组织的总账系统参数
     */
    public static Object getSystemParam(String key, long orgId) {
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(GLApp.APP_ID, ACCOUNTING_ORG_VIEW, orgId, 0L), key);
    }

    /**
     * 还原序列化串（Base64 编码的 Java 序列化数据）；空串为 null
     */
    public static Object fromSerializedString(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a serialized string", e);
        }
    }
}
