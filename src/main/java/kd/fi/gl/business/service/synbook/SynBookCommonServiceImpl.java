/*
 * Checks that two common-dimension tables match by turning each dimension into a key, id and
 * value-source string and comparing the two lists in order.
 */
package kd.fi.gl.business.service.synbook;

import java.util.List;
import java.util.stream.Collectors;

import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.interfaces.service.synbook.ISynBookCommonService;

public class SynBookCommonServiceImpl implements ISynBookCommonService {

    @Override
    public boolean verifyCommonAssist(ComAssistTable src, ComAssistTable target) {
        // List equality depends on order, so the same dimensions in a different order, or with one
        // repeated, make the tables differ.
        return keys(src).equals(keys(target));
    }

    private static List<String> keys(ComAssistTable table) {
        return table.getCommonAssists().stream().map(assist -> assist.getKey() + "=" + assist.getId() + "|" + assist.getValueSource()).collect(Collectors.toList());
    }
}
