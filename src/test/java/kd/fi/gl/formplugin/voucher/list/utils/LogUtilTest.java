/*
 * Calls LogUtil.truncatedToLog with a parameter map and checks the text it builds. Pairs come out
 * as key=value, joined by commas in map order. Collection and array items are joined by '|'. Long
 * values are cut, with a note of how much was dropped.
 */
package kd.fi.gl.formplugin.voucher.list.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** LogUtil has no caller in the project (a helper for logging request parameters): called as a caller would. */
class LogUtilTest {

    @Test
    void boundsCollectionsArraysAndTexts() {
        List<Integer> ids = new ArrayList<>();
        // 53 ids are 3 over the 50 items that are kept, so the expected text ends the list with
        // "--ignore 3 elements--".
        for (int i = 1; i <= 53; i++) {
            ids.add(i);
        }
        // A LinkedHashMap keeps insertion order, and the expected string depends on that order.
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("orgs", ids);
        param.put("periods", new long[] {202401L, 202402L});
        param.put("books", new String[] {"B-HQ", "B-BR"});
        // 501 characters is one more than the 500 kept, which gives "--ignore 1 chars--".
        param.put("text", String.join("", Collections.nCopies(501, "x")));
        param.put("none", null);
        String log = LogUtil.truncatedToLog(param);
        assertEquals("orgs=" + String.join("|", ids.subList(0, 50).stream().map(String::valueOf).toArray(String[]::new))
            + "--ignore 3 elements--,periods=202401|202402,books=B-HQ|B-BR,text=" + String.join("", Collections.nCopies(500, "x"))
            + "--ignore 1 chars--,none=null", log);
        assertEquals("", LogUtil.truncatedToLog(new LinkedHashMap<>()));
        // An empty map and a null map both give an empty string rather than an exception.
        assertEquals("", LogUtil.truncatedToLog(null));
    }
}
