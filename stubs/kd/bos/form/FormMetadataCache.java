// Stand-in for the platform's form metadata cache: a form's operation by key (metadata "operations", with its "name").
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.operate.FormOperate;

public class FormMetadataCache {
    public static Object getFormOperation(String formId, String operationKey) {
        java.util.Map<String, Object> operation = host.Metadata.get(formId).getOperations().get(operationKey);
        if (operation == null) {
            return null;
        }
        FormOperate formOperate = new FormOperate(operationKey);
        formOperate.setOperateName(new LocaleString((String) operation.get("name")));
        return formOperate;
    }
}
