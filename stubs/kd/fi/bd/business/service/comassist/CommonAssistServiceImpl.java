// Stand-in for the base module's common dimensions: the comassist entry of the account table of the org's book.
package kd.fi.bd.business.service.comassist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.bd.vo.CommonAssist;

public class CommonAssistServiceImpl implements ICommonAssistService {
    @Override
    public List<CommonAssist> getCommonAssists(long orgId, long bookTypeId) {
        List<CommonAssist> assists = new ArrayList<>();
        DynamicObject book = BusinessDataServiceHelper.loadSingle("gl_accountbook", "accounttable",
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        DynamicObject table = book == null ? null : book.getDynamicObject("accounttable");
        if (table == null) {
            return assists;
        }
        for (DynamicObject entry : table.getDynamicObjectCollection("comassistentry")) {
            DynamicObject valueSource = entry.getDynamicObject("valuesource");
            assists.add(new CommonAssist(entry.getString("name"), entry.getString("valuesourcetype"),
                valueSource == null ? null : valueSource.getString("id"), entry.getLong("assisttype")));
        }
        return assists;
    }
}
