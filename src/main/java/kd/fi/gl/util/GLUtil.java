package kd.fi.gl.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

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
     * 科目版本的失效日期：当前生效的科目版本都以此日期为失效日期（2999-12-31）。
     */
    public static Date getEndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /**
     * 把对象序列化为文本（Base64 编码的 Java 序列化数据，用于页面缓存），fromSerializedString 还原。
     */
    public static String toSerializedString(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * 还原序列化串；空串为 null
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
