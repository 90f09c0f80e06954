// Stand-in for the platform's attachment service: saves uploaded files of a bill's attachment panel as rows of bos_attachment.
package kd.bos.servicehelper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AttachmentServiceHelper {
    /**
     * Saves the uploaded files (maps with "name") of each panel key as attachments of the bill (entity, id); returns the
     * saved attachments (FAttachmentName, FExtName, FAttachmentPanel).
     */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachments) {
        DynamicObjectType savedType = new DynamicObjectType("bos_attachment");
        for (String name : new String[] {"FAttachmentName", "FExtName", "FAttachmentPanel"}) {
            savedType.registerProperty(new DynamicProperty(name, name, null));
        }
        DynamicObjectCollection saved = new DynamicObjectCollection(savedType, null);
        Date now = new Date();
        for (Map.Entry<String, Object> panel : attachments.entrySet()) {
            // Only each file's name is kept; no file content is copied or stored. The platform's
            // service instead moves the uploaded temporary files into file storage.
            for (Map<String, Object> file : (List<Map<String, Object>>) panel.getValue()) {
                String name = String.valueOf(file.get("name"));
                String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
                DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                attachment.set("finterid", String.valueOf(pkId));
                attachment.set("fbilltype", formId);
                attachment.set("fattachmentpanel", panel.getKey());
                attachment.set("fattachmentname", name);
                attachment.set("fextname", ext);
                attachment.set("fcreatetime", now);
                attachment.set("fcreatemen", RequestContext.get().getCurrUserId());
                host.Store.current().save(attachment);
                DynamicObject row = new DynamicObject(savedType);
                row.set("FAttachmentName", name);
                row.set("FExtName", ext);
                row.set("FAttachmentPanel", panel.getKey());
                saved.add(row);
            }
        }
        return saved;
    }
}
