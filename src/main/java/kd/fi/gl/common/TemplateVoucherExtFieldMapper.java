/*
 * Finds the voucher-template header fields that can be copied to a voucher by name: it walks the
 * gl_templatevoucher properties and keeps each one with the ext prefix that gl_voucher also
 * declares.
 */
package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 凭证模板与凭证的扩展字段对照：两者表头都有的扩展字段（以 "ext" 开头，同名即对应）
 */
public class TemplateVoucherExtFieldMapper {

    /**
     * 模板与凭证表头同名的扩展字段
     */
    public List<String> getSameHeadFields() {
        MainEntityType template = MetadataServiceHelper.getDataEntityType("gl_templatevoucher");
        MainEntityType voucher = MetadataServiceHelper.getDataEntityType("gl_voucher");
        List<String> fields = new ArrayList<>();
        for (DynamicProperty property : template.getProperties()) {
            String name = property.getName();
            // Entry properties are excluded even when named with ext, so only header fields are
            // returned, in the template's property order.
            if (!(property instanceof EntryProp) && name.startsWith("ext") && voucher.getProperty(name) != null) {
                fields.add(name);
            }
        }
        return fields;
    }
}
