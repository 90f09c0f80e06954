/*
 * Tests AssistLevelFilterPlugin on the dimension balance form. It covers each row's show type,
 * start level and level, and the preset group standard. It also covers how the selected rows
 * become the query's dimension filter and tree style, and how a drill from the account balance
 * report or a scheme rebuilds the rows. OPEN loads the fixture, opens the form and sets row 0 to
 * dimension 1.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class AssistLevelFilterPluginTest {

    private static final String OPEN = "data data/assistlevel.json\n"
        + "open gl_rpt_assistbalance kd.fi.gl.report.AssistLevelFilterPlugin\naddrow entryentity\nset fieldname 1 0\n";

    @Test
    void selectedRowWithALevelGoesToTheQueryAsTheTreeStyle() {
        // Row 0 gets values 501 and 502 and show type 2, and row 1 is dimension 4 with show type
        // 3. Both are selected, row 1 first, and the query runs before and after row 1's level is
        // set to 2.
        String out = Runner.run(OPEN + "set value 501,502 0\nset showtype 2 0\naddrow entryentity\nset fieldname 4 1\nset showtype 3 1\n"
            + "selectrows entryentity 1 0\nquery\nset asstlevel 2 1\nquery\n");
        String[] queries = out.split("> query\n");
        // the region row shows to a level not yet given, the customer row was reset to flat: no style
        assertTrue(queries[1].contains("report dimension filter: [f0004 in , f0001 in [501, 502]]\n"
            + "report query: custom params {AssistRptTxtFilterPlugin_param=}\n"), out);
        // Once row 1 has level 2, its settings go into the custom param as JSON, with the start
        // level equal to the level, and the list shows as a tree.
        assertTrue(queries[2].contains("custom params {AssistRptTxtFilterPlugin_param={\"showType\":3,\"entityId\":\"bos_assistantdata_detail\","
            + "\"assistProp\":\"f0004\",\"startSpecificLevel\":2,\"specificLevel\":2,\"category\":null}}\nreport list shown as a tree"), out);
    }

    @Test
    void customerRowGetsThePresetGroupStandardAndLevelsStayOrdered() {
        // Show type 3, then level 2, then start level 3 lifts the level to 3. Start level 1
        // followed by level 0 then leaves both at 0.
        String out = Runner.run(OPEN + "show\nset showtype 3 0\nset asstlevel 2 0\nset startasstlevel 3 0\nshow\nset startasstlevel 1 0\n"
            + "set asstlevel 0 0\nshow\n");
        String[] shows = out.split("> show\n");
        // A new customer row starts flat, with the preset standard STD and both levels at 0.
        assertTrue(shows[1].contains("fieldname=CUS #1, textinput=, groupstandard=STD #1, showtype=1, startasstlevel=0, asstlevel=0")
            && shows[1].contains("groupstandard visible") && shows[1].contains("showtype[0] enabled"), out);
        assertTrue(shows[2].contains("showtype=3, startasstlevel=3, asstlevel=3") && shows[2].contains("asstlevel visible"), out);
        assertTrue(shows[3].contains("showtype=3, startasstlevel=0, asstlevel=0"), out);
    }

    @Test
    void showTypeIsForcedFlatOutsideTreesAndTextDimensionsTakeText() {
        // Row 0 is a customer row with show type 2 and row 1 the org tree with type 2; row 1 then
        // becomes currency, and then a text dimension.
        String out = Runner.run(OPEN + "set showtype 2 0\naddrow entryentity\nset fieldname 3 1\nset showtype 2 1\nshow\n"
            + "set fieldname 5 1\nshow\nset fieldname 2 1\nshow\n");
        String[] shows = out.split("> show\n");
        // the org tree may show to its leaves; choosing that on one row sets the other rows flat
        assertTrue(shows[1].contains("[0] id=0, seq=1, fieldname=CUS #1, textinput=, groupstandard=STD #1, showtype=1")
            && shows[1].contains("[1] id=0, seq=2, fieldname=ORG #3, textinput=, groupstandard=, showtype=2") && shows[1].contains("showtype[1] enabled"), out);
        // Currency is not a tree, so its show type is forced to 1 and locked.
        assertTrue(shows[2].contains("fieldname=CUR #5, textinput=, groupstandard=, showtype=1") && shows[2].contains("showtype[1] disabled"), out);
        // A text dimension takes text input and locks the value picker.
        assertTrue(shows[3].contains("textinput[1] enabled") && shows[3].contains("value[1] disabled"), out);
    }

    @Test
    void drillInQueryOrSchemeRebuildsTheRows() {
        // the account balance report drills with a row's dimension group (a customer, a note and a dimension no type uses)
        String drill = Runner.run("data data/assistlevel.json\nopen gl_rpt_accountbalance kd.fi.gl.report.AccBalanceFormRpt\nset orgs 11\nquery\n"
            + "rptrows reportlistap [{\"orgid\": 11, \"accountnumber\": 1122, \"number\": 1122, \"assgrp\": 5}]\nselectrows reportlistap 0\n"
            + "item navassistbal\nopen gl_rpt_assistbalance kd.fi.gl.report.AssistLevelFilterPlugin\nshow\nquery\n");
        // Group 5 yields a customer row with value 501 and a text row with memo; the dimension
        // that no type uses adds no row.
        assertTrue(drill.contains("entryentity: 2 rows\n    [0] id=0, seq=1, fieldname=CUS #1, textinput=, groupstandard=STD #1, showtype=1,"
            + " startasstlevel=0, asstlevel=0\n      value[0] id=, seq=, fbasedataid=C1 #501\n"
            + "    [1] id=0, seq=2, fieldname=TXT #2, textinput=memo,"), drill);
        // every rebuilt row is selected
        assertTrue(drill.contains("report dimension filter: [f0001 in [501], f0002 in [memo]]"), drill);
        // A blank second row is added before the scheme is applied.
        String scheme = Runner.run(OPEN + "addrow entryentity\nscheme {\"entryentity\": [{\"fieldname\": 1, \"groupstandard\": 1, \"showtype\": \"3\","
            + " \"asstlevel\": 4, \"startasstlevel\": 2, \"textinput\": \"x\"}]}\nshow\n");
        // The scheme's one row replaces row 0 exactly as given, and the blank row stays as row 1
        // with show type 1.
        assertTrue(scheme.contains("[0] id=0, seq=1, fieldname=CUS #1, textinput=x, groupstandard=STD #1, showtype=3, startasstlevel=2, asstlevel=4\n"
            + "    [1] id=0, seq=2, fieldname=, textinput=, groupstandard=, showtype=1,"), scheme);
    }
}
