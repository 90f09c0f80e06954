// Stand-in for the platform's show-form helper: builds the parameter of a list form of an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** A list of an entity in a show type (0 modal, 1 ... as the platform numbers them; the stand-in shows every list modal). */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int showType) {
        return createShowListForm(formId, isMultiSelect);
    }

    /** A list of an entity: with isLookUp it opens as a lookup (the stand-in's lists look alike). */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int showType, boolean isLookUp) {
        return createShowListForm(formId, isMultiSelect);
    }
}
