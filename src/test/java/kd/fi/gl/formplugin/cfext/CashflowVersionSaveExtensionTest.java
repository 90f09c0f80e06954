package kd.fi.gl.formplugin.cfext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Runner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.cfversion.addassist.CfitemAssistAddingContext;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.CashflowItemOrgVo;

/**
 * The helper has no caller in this project: the tests call it as the cash-flow item versioning would, on a context
 * over stored orgs (集团 > 华东 > 上海, 集团 > 华南) and items (华东 has its own 0101, which already has 客户, and its own 0103).
 */
class CashflowVersionSaveExtensionTest {

    private static CfitemAssistAddingContext context(Long... assistTypes) {
        Runner.run("data data/cfversion.json");
        return new CfitemAssistAddingContext(1L, "01", Arrays.asList(assistTypes));
    }

    private static String lines(List<TaskExecutionResult<CashflowItemOrgVo>> results) {
        return results.stream().map(TaskExecutionResult::toString).collect(Collectors.joining("\n"));
    }

    @Test
    void validationBlamesFailuresBelowAndSkipsOrgsWithoutTheItem() {
        String out = lines(CashflowVersionSaveExtension.executeValidateAssistOp(context(11L)));
        assertEquals(String.join("\n",
            // 华东's own 0101 already has 客户: it fails, 集团's 0101 and 01 fail because of it
            "16 1:01 fast_failed 由于下级组织或下级现金流量项目（华东:0101）校验失败，当前组织现金流量项目失败，请检查校验失败的组织以及现金流量项目。",
            "4 1:0101 fast_failed 由于下级组织或下级现金流量项目（华东:0101）校验失败，当前组织现金流量项目失败，请检查校验失败的组织以及现金流量项目。",
            "2 2:0101 failed 现金流量项目“0101”已有核算维度：客户。",
            // 上海 uses 华东's 0101, 华南 集团's: they take the status of the node that does the work
            "1 3:0101 failed",
            "3 4:0101 fast_failed",
            "8 1:0102 success",
            "6 2:0102 success",
            "5 3:0102 success",
            "7 4:0102 success",
            // 0103 is 华东's: 集团 and 华南 have none
            "12 1:0103 skip S001 组织“集团”下没有现金流量项目“0103”，已跳过。",
            "10 2:0103 success",
            "9 3:0103 success",
            "11 4:0103 skip S001 组织“华南”下没有现金流量项目“0103”，已跳过。",
            "14 2:01 fast_failed",
            "13 3:01 fast_failed",
            "15 4:01 fast_failed"), out);
    }

    @Test
    void addingRunsTheContextsTaskTreeAndWordsFailuresAsVersioning() {
        CfitemAssistAddingContext context = context(11L, 12L);
        List<TaskExecutionResult<CashflowItemOrgVo>> results = CashflowVersionSaveExtension.collectResults(
            CashflowVersionSaveExtension.executeAddAssistOp(context), false);
        String out = lines(results);
        assertEquals("16 1:01 fast_failed 由于下级组织或下级现金流量项目“华东:0101”版本化失败，当前组织现金流量项目版本化失败，请检查版本化失败的组织以及现金流量项目。",
            out.split("\n")[0], out);
        // the items that passed got both dimensions; 华东's 0101 kept its one, 集团's 01 and 0101 (failed) got none
        assertEquals("[101=, 102=, 103=11,12, 104=11, 105=11,12]", QueryServiceHelper.query("bd_cashflowitem", "id,assistentry.asstypeid", null, "id")
            .stream().collect(Collectors.groupingBy(r -> r.getLong("id"), java.util.TreeMap::new,
                Collectors.mapping(r -> r.getLong("assistentry.asstypeid") == 0L ? "" : String.valueOf(r.getLong("assistentry.asstypeid")), Collectors.joining(","))))
            .entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.toList()).toString());
    }
}
