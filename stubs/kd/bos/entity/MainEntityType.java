// Stand-in for the platform's main entity type: a form, bill or basedata entity read from its metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class MainEntityType extends EntityType {
    private final Map<String, String> controls = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** Controls of the form that are not fields (buttons, labels, panels), by key, with their kind. */
    public Map<String, String> getControls() {
        return controls;
    }

    private final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();

    /** Operations with settings in the metadata, by key: "class" names an operation class, "parameter" its JSON parameter. */
    public Map<String, Map<String, Object>> getOperations() {
        return operations;
    }
}
