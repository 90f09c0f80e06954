/*
 * Runs the amortisation-scheme list under the common-assist list plugins and checks how the chosen
 * orgs and book types yield dimension groups, a group combo, filter-panel fields and column
 * captions, and the extra org filter each search gets for the chosen group; searches that mix
 * groups are refused with a business exception.
 */
package kd.fi.gl.formplugin.comassist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class CommonAssistListPluginTest {

    /**
     * Loads the dimension and bill data, then opens the list with the named plugin class.
     */
    private static String open(String plugin) {
        return "data data/comassist.json\ndata data/comassist-bills.json\n"
            + "list gl_voucheramortacheme kd.fi.gl.formplugin.comassist." + plugin + "\n";
    }

    private static final String OPEN = open("CommonAssistListPlugin");

    @Test
    void listsTheDefaultOrgsGroupThenNarrowsOrgsToTheChosenGroup() {
        String out = Runner.run(OPEN + "filter org.id 101 103\nsearch\nfilter commonassisttype 201,203\nsearch\n");
        // opening: the default org HQ has one group, so no group combo; its dimensions name the columns
        assertTrue(out.contains("filter panel: [org.id (org.id), booktype.id (booktype.id), comassist1.id (客户), comassist2.id (供应商)]\n"
            + "column billno (billno) visible 1\ncolumn comassist1.name (客户) visible 1 user {visible=1}\n"
            + "column comassist2.name (供应商) visible 1 user {visible=1}\n"
            + "column comassist3.name (comassist3.name) visible 0 user {visible=0}\n"), out);
        // HQ and SH: two groups, a required combo defaulting to the first; the query keeps HQ only
        assertTrue(out.contains("commonassisttype (公共维度) items [客户/供应商=201,202, 客户/项目类别=201,203] default [201,202] required"), out);
        // The added "org in [101]" keeps only the orgs whose books belong to the chosen group.
        assertTrue(out.contains("filters [org in [101, 103], org in [101]]\n  [0] billno=A-HQ, comassist1.name=客户甲, comassist2.name=供应商甲\n> "), out);
        // the second group: SH only, its second dimension read from the assistant data
        assertTrue(out.contains("comassist1.id (客户), comassist2.id (项目类别)]"), out);
        assertTrue(out.contains("filters [org in [101, 103], org in [103]]\n  [0] billno=A-SH, comassist1.name=客户乙, comassist2.name=研发项目\n"), out);
    }

    @Test
    void aGroupNotOfferedIsReplacedByTheFirstAndSwitchingModeUsesTheDefaultOrg() {
        // Group 999 is not among the groups of orgs 101 and 103, so the search values carry
        // 201,202; switching mode builds the scheme filter from the default org's dimensions.
        String out = Runner.run(OPEN + "filter org.id 101 103\nfilter booktype.id 1\nfilter commonassisttype 999\nsearch\nswitchmode\n");
        assertTrue(out.contains("search values: {org.id=[101, 103], booktype.id=[1], commonassisttype=[201,202]}"), out);
        assertTrue(out.contains("filters [org in [101, 103], booktype in [1], org in [101]]"), out);
        assertTrue(out.contains("scheme filter: [org.id (org.id), booktype.id (booktype.id), comassist1.id (客户), comassist2.id (供应商)]"), out);
    }

    @Test
    void refusesSearchesMixingGroupsOrMultiSelectingBothOrgsAndBooks() {
        // The first search offers the combo; the second, whose values now carry the group, is
        // refused as mixing groups, and so is a search with two orgs and two books.
        String out = Runner.run(OPEN + "filter org.id 101 103\nsearch\nsearch\nfilter booktype.id 1 2\nsearch\n");
        assertTrue(out.contains("> search\nsearch values: {org.id=[101, 103], commonassisttype=[201,202]}\n"
            + "exception: KDBizException: 所选组织及账簿对应公共维度不一致，请重新筛选。\n"), out);
        assertTrue(out.contains("exception: KDBizException: 启用公共维度时，不允许“组织”和“账簿”均多选查询。"), out);
    }

    @Test
    void reciprocalListGroupsByTheReciprocalDimensionsOnly() {
        String out = Runner.run(open("ReciprocalCommonAssistListPlugin") + "filter org.id 101 103\nsearch\n");
        // T1 and T2 share their one reciprocal dimension: a single group, no combo
        assertTrue(out.contains("> search\nsearch values: {org.id=[101, 103]}\n"
            + "filter panel: [org.id (org.id), booktype.id (booktype.id), comassist1.id (客户)]\n"), out);
        // The second dimension column stays hidden, as the single group has only one dimension.
        assertTrue(out.contains("column comassist2.name (comassist2.name) visible 0 user {visible=0}"), out);
    }
}
