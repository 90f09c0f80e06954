// Stand-in for the open-API host's serializer result: the content type and the body.
package kd.bos.openapi.api.plugin;

public class SerializerResult {
    private final String contentType;
    private final String body;

    public SerializerResult(String contentType, String body) {
        this.contentType = contentType;
        this.body = body;
    }

    public String getContentType() {
        return contentType;
    }

    public String getBody() {
        return body;
    }
}
