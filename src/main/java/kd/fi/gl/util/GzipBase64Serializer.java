/*
 * Turns an object into text: Java serialization writes it through a gzip stream into an in-memory
 * buffer, and the compressed bytes are then Base64-encoded.
 */
package kd.fi.gl.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

/**
 * 对象序列化后 gzip 压缩，再 Base64 编码成文本（用于表单间传递较大的参数）
 */
public class GzipBase64Serializer {

    public static String serializeCompressAndEncode(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
