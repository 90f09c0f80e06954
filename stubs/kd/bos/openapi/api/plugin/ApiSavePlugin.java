// Stand-in for the open-API host's save plugin: sees the request rows before they are saved.
package kd.bos.openapi.api.plugin;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface ApiSavePlugin extends Serializable {
    List<Map<String, Object>> preHandleRequestData(List<Map<String, Object>> reqData);
}
