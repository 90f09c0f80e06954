/*
 * Tests drilling from an account balance row into the general ledger. The opened form's params
 * come from the selected row and the balance filter. Each refused case shows its tip or exception
 * instead of a form.
 */
package kd.fi.gl.report.accbal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class AccBalNavServiceTest {

    /**
     * Runs as user 2 over orgs 101 and 102, period 2403, with four rows: 101/1002 in currency 2,
     * 100/1002, 102/1003, and 101/1002 carrying an assist group.
     */
    private static final String OPEN = "data data/accbalnav.json\nuser 2\n"
        + "open gl_rpt_accountbalance kd.fi.gl.report.AccBalanceFormRpt\n"
        + "set orgs 101,102\nset endperiod 2403\nset startperiod 2403\nset accounttable 9\nset currency 1\n"
        + "rptrows reportlistap [{\"org\": 101, \"accountnumber\": 1002, \"currencyid\": 2}, {\"org\": 100, \"accountnumber\": 1002},"
        + " {\"org\": 102, \"accountnumber\": 1003}, {\"org\": 101, \"accountnumber\": 1002, \"assgrp\": 5}]\n";

    /**
     * Selects the given row and then clicks the drill item.
     */
    private static String drill(int row) {
        return "selectrows reportlistap " + row + "\nitem navgenledger\n";
    }

    @Test
    void opensTheGeneralLedgerForTheRowsOrgAccountsOfItsNumberAndCurrency() {
        String out = Runner.run(OPEN + drill(0));
        // the version of account 1001 that ended before the period is left out
        assertTrue(out.contains("form shown: gl_rpt_generalledger (MainNewTabPage) params {booktype=, periodtype=, startperiod=2403,"
            + " endperiod=2403, accounttable=9, account=[1002], accountlevel=, currency=2, showqty=false, orgs=[101], linkquery=true}"), out);
    }

    @Test
    void anEntityOrgQueryUsesTheFirstOrgAndAnAdminPassesThePermission() {
        // Row 1 (org 100) drills under org type 1 and opens on org 101; row 2 drills as user 1
        // under org type 2.
        String out = Runner.run(OPEN + "set orgtype 1\n" + drill(1) + "user 1\nset orgtype 2\n" + drill(2));
        assertTrue(out.contains("account=[1002], accountlevel=, currency=1, showqty=false, orgs=[101], linkquery=true}"), out);
        assertTrue(out.contains("account=[1003], accountlevel=, currency=1, showqty=false, orgs=[102], linkquery=true}"), out);
    }

    @Test
    void refusesNoSelectionVirtualOrgsAssistRowsMissingPermissionAndOtherQueryOptions() {
        // Runs each refusal in turn: no row selected, rows 1 to 3 as user 2, then row 0 under
        // group currency and again under the zero-year-balance option.
        String out = Runner.run(OPEN + "item navgenledger\n" + drill(1) + drill(2) + drill(3)
            + "set mulcur GroupCurrency\n" + drill(0) + "set mulcur LocalCurrency\nset nozeroyearbal true\n" + drill(0));
        assertTrue(out.contains("tip: 请选中一行联查总分类账。"), out);
        assertTrue(out.contains("tip: 选中行为虚体组织数据，不支持联查总分类账。"), out);
        assertTrue(out.contains("exception: KDBizException: 无“总分类账”的“查询”权限，请联系管理员。"), out);
        assertTrue(out.contains("tip: 明细核算维度行不支持穿透查询总分类账。"), out);
        assertTrue(out.contains("tip: 科目余额表选了集团本位币/第二本位币/第三本位币，不支持穿透总分类账。"), out);
        assertTrue(out.contains("tip: 科目余额表勾选了本年累计为零不显示，不支持穿透总分类账。"), out);
        // None of the refused cases may open a form.
        assertFalse(out.contains("form shown"), out);
    }
}
