// Stand-in for the base module's group field: a slot key and the common dimension in it.
package kd.fi.bd.business.service.comassist;

import kd.fi.bd.vo.CommonAssist;

public class CommonAssistField {
    private final CommonAssist property;

    public CommonAssistField(CommonAssist property) {
        this.property = property;
    }

    public String getKey() {
        return property.key;
    }

    public CommonAssist getProperty() {
        return property;
    }
}
