/*
 * Tests the assistant-group filter grid used by the account and cash flow item pickers, via
 * host.Runner scripts on the acctformula data with org 1. ROWS opens the base form and adds four
 * rows of types 71, 72, 74 and 73, the first holding C01. restore opens a cash flow item form with
 * an assgrp expression, shows it and confirms. A test therefore sees both the restored fields and
 * the expression sent back.
 */
package kd.fi.gl.formplugin.acctformula;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class AcctAssgrpBasePluginTest {

    private static final String DATA = "data data/acctformula.json\nparam org 1\n";

    /**
     * Row indexes 0 to 3 in the tests refer to these rows in order: types 71, 72, 74 and 73.
     */
    private static final String ROWS = DATA + "open gl_acctassgrpfilter kd.fi.gl.formplugin.acctformula.AcctAssgrpBasePlugin\n"
        + "addrow assgrpentity\nset asstacttype 71\nset asstmember C01\naddrow assgrpentity\nset asstacttype 72\n"
        + "addrow assgrpentity\nset asstacttype 74\naddrow assgrpentity\nset asstacttype 73\n";

    private static String restore(String assgrp) {
        return Runner.run(DATA + "param assgrp " + assgrp + "\n"
            + "open gl_acctassgrpfilter kd.fi.gl.formplugin.acctformula.CashFlowItemAssgrpTestPlugin\nshow\nitem confirm\n");
    }

    /**
     * Row 0 draws from the customer list and preselects C01. Row 1 draws from assistant data group
     * 31, and id 43 comes back as R03.
     */
    @Test
    void picksMembersFromTheValueSourceOrTheAssistantGroupIntoTheSelectedRow() {
        String out = Runner.run(ROWS + "row assgrpentity 0\nclick asstmember\nreturn 61,62\n"
            + "row assgrpentity 1\nclick asstmember\nreturn 43\nshow\nitem cancel\n");
        assertTrue(out.contains("list bd_customer filters [status = C, createorg = 1] multi selected [61]\n"
            + "    C01 #61 甲公司\n    C02 #62 乙公司\n"), out);
        assertTrue(out.contains("list bos_assistantdata_detail filters [group = 31] multi\n"), out);
        assertTrue(out.contains("[0] id=0, seq=1, isfilter=false, asstacttype=001 #71, type=, asstmember=C01,C02,"), out);
        assertTrue(out.contains("[1] id=0, seq=2, isfilter=false, asstacttype=002 #72, type=, asstmember=R03,"), out);
        assertTrue(out.contains("closed: gl_acctassgrpfilter"), out);
    }

    @Test
    void opensNothingForTypedValuesAndASingleListForTheRangeFields() {
        // Row 3's member click opens nothing, while row 0's start member field opens a
        // single-select list. endsWith checks that no other form opened.
        String out = Runner.run(ROWS + "row assgrpentity 3\nclick asstmember\nrow assgrpentity 0\nclick sasstmember\n");
        assertTrue(out.endsWith("> click asstmember\n> row assgrpentity 0\n> click sasstmember\nform shown: bos_listf7 (Modal) params {}\n"
            + "  list bd_customer filters [status = C, createorg = 1] single\n    C01 #61 甲公司\n    C02 #62 乙公司\n"), out);
    }

    @Test
    void pointsTheGroupStandardAtTheGroupingEntityOfTheCurrentRow() {
        // Row 2 has type 74, whose group standard lookup is switched to the supplier group
        // standard entity.
        String out = Runner.run(ROWS + "row assgrpentity 2\nentitytype\nf7 groupstandard\n");
        assertTrue(out.contains("groupstandard -> bd_suppliergroupstandard"), out);
        assertTrue(out.contains("f7 groupstandard list bd_suppliergroupstandard filters []\n  SS1 #121"), out);
    }

    /**
     * Only candidate 202 of CF01 carries both 001 and 002. "CS1#G1#" restores as group standard
     * CS1 and group G1, and "[R01,R02,R03]" as a range from R01 to R03; row 004 exists but stays
     * unticked. Confirm writes the types in row order and keeps a range only by its ends, giving
     * "CF01|001|CS1#G1#|002|[R01,R03]".
     */
    @Test
    void restoresTheFirstItemCarryingAllListedTypesAndWritesTheRowsBack() {
        String out = restore("CF01|002|[R01,R02,R03]|001|CS1#G1#");
        assertTrue(out.contains("cashflowitem = CF01 #202"), out);
        assertTrue(out.contains("[0] id=0, seq=1, isfilter=true, asstacttype=001 #71, type=, asstmember=, sasstmember=, easstmember=,"
            + " groupstandard=CS1 #111, groupstandardnumber=CS1, group=G1"), out);
        assertTrue(out.contains("isfilter=true, asstacttype=002 #72, type=1, asstmember=, sasstmember=R01, easstmember=R03, groupstandard=,"), out);
        assertTrue(out.contains("isfilter=false, asstacttype=004 #74, type=, asstmember=, sasstmember=, easstmember=, groupstandard=,"), out);
        assertTrue(out.contains("asstmember[0] disabled\n  group[1] disabled\n  group[2] disabled\n  groupstandard[1] disabled\n"), out);
        assertTrue(out.contains("returned to parent: CF01|001|CS1#G1#|002|[R01,R03]"), out);
    }

    @Test
    void takesTheFirstCandidateCarryingTheTypesAndNothingWhenNoneDoes() {
        // With no types listed, the first candidate, 201, is taken and the expression comes back
        // as just CF01.
        String out = restore("CF01");
        assertTrue(out.contains("cashflowitem = CF01 #201"), out);
        assertTrue(out.contains("returned to parent: CF01\n"), out);
        // A type listed without members, here 004, comes back with an empty member part after its
        // bar.
        out = restore("CF01|001|C01,C02|004");
        assertTrue(out.contains("cashflowitem = CF01 #202"), out);
        assertTrue(out.contains("returned to parent: CF01|001|C01,C02|004|\n"), out);
        // no candidate carries type 003; CF02 is another org's item
        for (String assgrp : new String[] {"CF01|003|X", "CF02|001|C01"}) {
            out = restore(assgrp);
            assertTrue(out.contains("cashflowitem = \n"), out);
            assertTrue(out.contains("assgrpentity: 0 rows"), out);
        }
    }
}
