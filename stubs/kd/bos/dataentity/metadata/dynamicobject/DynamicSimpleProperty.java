// Stand-in for the platform's simple property: a plain value of a Java type, registered on a type at run time.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, "f" + name, propertyType == String.class ? "text" : propertyType.getSimpleName().toLowerCase());
        setDefaultValue(defaultValue);
    }
}
