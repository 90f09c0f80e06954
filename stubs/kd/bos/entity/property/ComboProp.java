// Stand-in for the platform's combo (drop-down) property: a text value chosen from items with captions.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name, String alias) {
        super(name, alias, "combo");
    }

    public ComboProp(String name, String alias, Map<String, String> items) {
        this(name, alias);
        this.items.putAll(items);
    }

    /** The caption of the item with this value, or null. */
    public String getItemByName(String value) {
        return items.get(value);
    }

    @Override
    public DynamicProperty copy() {
        return copyCaptionTo(new ComboProp(getName(), getAlias(), items));
    }
}
