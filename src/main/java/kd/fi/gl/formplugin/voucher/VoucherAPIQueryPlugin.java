/*
 * Serializes an open API query response to JSON after adding the numbers of each voucher entry's
 * common assist values. The enrichment runs only when the call succeeded and the first row carries
 * org_number, booktype_number, an entry id and comassist1_number. Rows are then grouped by org and
 * book type number, and each group's assist table is resolved. parseEntryId reads every entry's
 * assist ids from t_gl_voucherentry, queryComassistNumber turns those ids into numbers per assist
 * seq, and parseData writes the numbers back into the entry maps in place. The response object is
 * serialized whether or not it was enriched.
 */
package kd.fi.gl.formplugin.voucher;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.api.plugin.SerializerResult;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.comassist.model.ComAssistTable;

/**
 * 查询接口的序列化插件，将分录辅助项的number加到返回结果中
 */
public class VoucherAPIQueryPlugin implements ApiSerializerPlugin {

    private static final String ORG_NUMBER = "org_number";
    private static final String BOOKTYPE_NUMBER = "booktype_number";
    /**
     * Key of the voucher entry id inside each entry map; it is used both to collect ids for the
     * SQL query and to match entries to their assist ids.
     */
    private static final String ENTRY_ID = "id";

    /**
     * Only a response whose status is true is enriched, so failed calls and empty row lists go
     * straight to serialization.
     */
    @Override
    public SerializerResult serialize(Object response, String accept, String contentType) {
        try {
            OpenApiResult result = (OpenApiResult) response;
            if (result.isStatus()) {
                ApiQueryResult data = (ApiQueryResult) result.getData();
                List<Map<String, Object>> rows = data.getRows();
                if (rows.size() > 0) {
                    // The decision is taken from the first row alone and then applies to every row
                    // of the response.
                    boolean dealComassist = dispose(rows.get(0));
                    if (dealComassist) {
                        // The group key joins the two numbers with a pipe, so org "100" and book
                        // type "01" give "100|01", which the split below turns back into its two
                        // parts.
                        Map<String, List<Map<String, Object>>> group = rows.stream()
                                .collect(Collectors.groupingBy(x -> x.get(ORG_NUMBER) + "|" + x.get(BOOKTYPE_NUMBER)));
                        for (Map.Entry<String, List<Map<String, Object>>> groupEntry : group.entrySet()) {
                            String key = groupEntry.getKey();
                            String[] split = key.split("\\|");
                            // An org or book type number that cannot be resolved yields an empty
                            // table, and that group's entries are left without number fields.
                            Optional<ComAssistTable> table = getComassistTable(split[0], split[1]);
                            if (table.isPresent() && table.get().getCommonAssists().size() > 0) {
                                List<CommonAssist> commonAssists = table.get().getCommonAssists();
                                int size = commonAssists.size();
                                List<Map<String, Object>> value = groupEntry.getValue();
                                // parseEntryId fills this map as assist seq -> all assist ids
                                // found in that column across the group, and queryComassistNumber
                                // then reads it.
                                Map<Integer, List<Long>> comassist = new HashMap<>(size);
                                Map<Long, List<Long>> entryId2Comassist = parseEntryId(value, comassist, size);
                                Map<Integer, Map<Long, String>> numberMap = queryComassistNumber(commonAssists, comassist);
                                parseData(value, numberMap, entryId2Comassist);
                            }
                        }
                    }
                }
            }
            // The whole response, with any entries that were enriched, becomes the body through a
            // new Jackson mapper on each call.
            String responseStr = new ObjectMapper().writeValueAsString(response);
            // A caller without a content type gets application/json.
            if (contentType == null) {
                return new SerializerResult("application/json", responseStr);
            }
            return new SerializerResult(contentType, responseStr);
        } catch (JsonProcessingException e) {
            // Jackson's checked exception is rethrown unchecked, so a serialization failure
            // propagates out of serialize.
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects every entry id of every row in the group and loads the fcomassist1id to
     * fcomassistNid columns for all of them in one IN query on the gl route. It returns entry id
     * -> assist ids in column order. As a side effect it appends each column value to comassist
     * under its 1-based index. For example, with size 2 and entries a and b the map ends up as
     * {1:[a1,b1], 2:[a2,b2]}, and duplicate ids are kept.
     */
    protected Map<Long, List<Long>> parseEntryId(List<Map<String, Object>> value, Map<Integer, List<Long>> comassist, int size) {
        List<Object> entryIds = new ArrayList<>();
        for (Map<String, Object> map : value) {
            // Each row is expected to hold its entries as a list of maps under "entries".
            List<Object> entryId = ((List<Map<String, Object>>) map.get("entries")).stream().map(x -> x.get(ENTRY_ID)).collect(Collectors.toList());
            entryIds.addAll(entryId);
        }
        Map<Long, List<Long>> entryId2Comassist = new HashMap<>();
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fentryid,", new Object[0])
                .append(getSelField(size), new Object[0])
                .append(" from t_gl_voucherentry where ", new Object[0]);
        sqlBuilder.appendIn(" fentryid ", entryIds);
        try (DataSet dataSet = DB.queryDataSet("VoucherAPIQueryPlugin", DBRoute.of("gl"), sqlBuilder)) {
            for (Row row : dataSet) {
                List<Long> comIds = new ArrayList<>(size);
                // The index is 1-based so it matches both the column names and the seq of each
                // CommonAssist.
                for (int i = 1; i <= size; i++) {
                    long comId = row.getLong("fcomassist" + i + "id");
                    comIds.add(comId);
                    List<Long> list = comassist.get(i);
                    if (list == null) {
                        list = new ArrayList<>();
                        list.add(comId);
                        comassist.put(i, list);
                    } else {
                        list.add(comId);
                    }
                }
                entryId2Comassist.put(row.getLong("fentryid"), comIds);
            }
        }
        return entryId2Comassist;
    }

    /**
     * Runs one query per assist against that assist's valueSource entity, filtered to the ids
     * gathered under its seq. The result is seq -> (id -> number); an id with no matching record
     * is simply absent from the inner map.
     */
    protected Map<Integer, Map<Long, String>> queryComassistNumber(List<CommonAssist> commonAssists, Map<Integer, List<Long>> comassist) {
        Map<Integer, Map<Long, String>> numberMap = new HashMap<>(comassist.size());
        for (CommonAssist assist : commonAssists) {
            Map<Long, String> number = new HashMap<>();
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("VoucherAPIQueryPlugin#queryComassistNumber",
                    assist.valueSource, "id,number", new QFilter[]{new QFilter("id", "in", comassist.get(assist.getSeq()))}, null)) {
                for (Row row : dataSet) {
                    number.put(row.getLong("id"), row.getString("number"));
                }
            }
            numberMap.put(assist.getSeq(), number);
        }
        return numberMap;
    }

    /**
     * Adds the keys comassist1_number to comassistN_number to every entry, where N is the number
     * of assists queried. Each value is the number found for the entry's i-th assist id, or null
     * when none was found. Entries are changed in place, so the later serialization in serialize
     * picks them up.
     */
    protected void parseData(List<Map<String, Object>> value, Map<Integer, Map<Long, String>> numberMap, Map<Long, List<Long>> entryId2Comassist) {
        for (Map<String, Object> map : value) {
            List<Map<String, Object>> entries = (List<Map<String, Object>>) map.get("entries");
            for (Map<String, Object> entry : entries) {
                Object entryId = entry.get(ENTRY_ID);
                List<Long> comIds = entryId2Comassist.get(entryId);
                // Position i - 1 in the entry's id list holds the id for seq i, following the
                // column order used in parseEntryId.
                for (int i = 1; i <= numberMap.size(); i++) {
                    entry.put("comassist" + i + "_number", numberMap.get(i).get(comIds.get(i - 1)));
                }
            }
        }
    }

    /**
     * Builds the comma-separated column list. For example, size 3 gives
     * "fcomassist1id,fcomassist2id,fcomassist3id". The trailing comma is removed, and size 0 gives
     * an empty string.
     */
    protected String getSelField(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            sb.append("fcomassist").append(i).append("id,");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Both numbers must resolve to a nonzero id before the assist table is looked up; otherwise
     * empty is returned without reading the table.
     */
    protected Optional<ComAssistTable> getComassistTable(String orgNumber, String booktypeNumber) {
        long orgId = getOrgIdByNumber(orgNumber);
        long accountBookId = getAccountBookIdByNumber(booktypeNumber);
        if (orgId == 0 || accountBookId == 0) {
            return Optional.empty();
        }
        Optional<ComAssistTable> comAssistTable = ComAssistTable.get(orgId, accountBookId);
        return comAssistTable;
    }

    /**
     * The id is cached for the current thread under a key per org number, so several groups with
     * the same org query bos_org only once; 0 means no org has that number.
     */
    protected long getOrgIdByNumber(String orgNumber) {
        return (long) ThreadCache.get(ThreadCacheKey.getOrgIdByNumberKey(orgNumber), () -> {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", orgNumber)});
            return org == null ? 0L : org.getLong("id");
        });
    }

    /**
     * Same lookup and per-thread caching as for the org, here against bd_accountbookstype; 0 means
     * no book type matched.
     */
    protected long getAccountBookIdByNumber(String booktypeNumber) {
        return (long) ThreadCache.get(ThreadCacheKey.getAccountBookIdByNumberKey(booktypeNumber), () -> {
            DynamicObject booktype = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[]{new QFilter("number", "=", booktypeNumber)});
            return booktype == null ? 0L : booktype.getLong("id");
        });
    }

    /**
     * 根据其中一行数据判断是否包含处理辅助项所需的字段
     *
     * @param data 其中一行数据
     * @return 是否需要处理辅助项字段
     */
    protected boolean dispose(Map<String, Object> data) {
        // Top-level keys go into field and the keys of the first entry go into entryField, so only
        // these two sets are tested.
        Set<String> field = new HashSet<>();
        Set<String> entryField = new HashSet<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            if (key.equals("entries")) {
                List<Map<String, Object>> entries = (List<Map<String, Object>>) entry.getValue();
                entryField.addAll(entries.get(0).keySet());
            } else {
                field.add(key);
            }
        }
        // All four keys are required; a missing assist number column on the first entry turns the
        // enrichment off.
        return field.contains(BOOKTYPE_NUMBER) && field.contains(ORG_NUMBER)
                && entryField.contains(ENTRY_ID) && entryField.contains("comassist1_number");
    }
}
