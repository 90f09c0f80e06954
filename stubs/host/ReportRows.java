// Host part: the rows a report list shows (rptrows), as the report's query plugin, which this project does not hold, would give them.
package host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.EntryProp;
import kd.bos.report.ReportList;

final class ReportRows {
    private ReportRows() {
    }

    /** rptrows LIST JSON: the list's rows (typed by the form's entry of the list's key), printed as the list shows them. */
    static void rows(FormView view, String listKey, String json) {
        EntryProp entry = (EntryProp) view.getModel().getDataEntityType().getProperty(listKey);
        JSONArray array = JSON.parseArray(json);
        List<DynamicObject> rows = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            rows.add(Runner.object(entry.getDynamicCollectionItemPropertyType(), array.getJSONObject(i)));
        }
        ReportList list = view.getControl(listKey);
        list.setRows(rows);
        FormView.print(listKey + ": " + rows.size() + " rows");
    }
}
