// Stand-in for the open-API host's serializer plugin: turns an API response into the body sent back.
package kd.bos.openapi.api.plugin;

public interface ApiSerializerPlugin {
    SerializerResult serialize(Object response, String accept, String contentType);
}
