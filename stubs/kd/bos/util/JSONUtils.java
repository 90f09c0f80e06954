// Stand-in for the platform's JSON utilities: JSON text read as an object of a class.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String text, Class<T> type) throws IOException {
        try {
            return text == null ? null : JSON.parseObject(text, type);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }
}
