/*
 * Drills through from a selected account balance row to the general ledger report. navGenLedger
 * takes the first selected row and rejects query options the ledger cannot reproduce. It then
 * copies the shared filter keys, settles on a single entity org and checks ledger view permission.
 * Finally it narrows the ledger to the row's account ids and currency and opens it as a link
 * query. Row access, service lookup and permission lookup sit in protected methods so a subclass
 * can replace them.
 */
package kd.fi.gl.report.accbal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.OrgType;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.RptNavParamBuilder;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.PermissonType;

public class AccBalNavService {
    public void navGenLedger(IReportView accBalView) {
        // Only the first selected row is used, even when several are selected.
        DynamicObject selectRow = getSelectedRow(accBalView);
        if (selectRow == null) {
            accBalView.showTipNotification(ResManager.loadKDString("请选中一行联查总分类账。",
                    "AccBalNavService_0", GLApp.instance.formpluginModule()));
            return;
        }
        MulOrgQPRpt queryParam = getQueryParam(accBalView);
        FilterInfo filter = queryParam.getFilterInfo();
        if (queryParam.isNoZeroYearBal()) {
            accBalView.showTipNotification(
                    ResManager.loadKDString("科目余额表勾选了本年累计为零不显示，不支持穿透总分类账。",
                            "AccBalNavService_6", GLApp.instance.formpluginModule()));
            return;
        }
        // A null multi-currency setting is treated as local currency.
        if (queryParam.getMulCur() != null && !"LocalCurrency".equals(queryParam.getMulCur())) {
            accBalView.showTipNotification(
                    ResManager.loadKDString("科目余额表选了集团本位币/第二本位币/第三本位币，不支持穿透总分类账。",
                            "AccBalNavService_1", GLApp.instance.formpluginModule()));
            return;
        }
        if (!queryParam.getCommonAssists().isEmpty()) {
            accBalView.showTipNotification(
                    ResManager.loadKDString("科目余额表查询了公共维度，不支持穿透总分类账。",
                            "AccBalNavService_2", GLApp.instance.formpluginModule()));
            return;
        }
        // These filter keys carry over unchanged; org, account and currency are set or narrowed
        // below from the row.
        RptNavParamBuilder paramBuilder = RptNavParamBuilder.create("gl_rpt_generalledger")
                .copy(filter, new String[]{"booktype", "periodtype", "startperiod", "endperiod",
                        "accounttable", "account", "accountlevel", "currency", "showqty",
                        "showleafaccount", "nodisplayforzero", "balancezero", "issubstractpl"});

        // -1 marks the case where no entity org was found.
        long orgId = -1L;
        List<Long> allEntityOrgs = queryParam.getAllEntityOrgs();
        // For an entity-org query, the first entity org is used whatever the row says. Otherwise
        // the row's org_id counts only if it is one of the entity orgs, so virtual-org rows fall
        // through to the tip at the end.
        if (queryParam.getOrgType() == OrgType.ENTITY) {
            if (allEntityOrgs.size() > 0) {
                orgId = allEntityOrgs.get(0);
            }
        } else if (selectRow.containsProperty("org_id")) {
            long rowOrgId = selectRow.getLong("org_id");
            if (allEntityOrgs.contains(rowOrgId)) {
                orgId = rowOrgId;
            }
        }

        if (orgId > 0L) {
            //权限
            checkGenLedgerPerm(orgId);

            paramBuilder.org(Collections.singletonList(orgId));
            // Assist group rows are rejected only after the org and permission checks.
            if (selectRow.containsProperty("assgrp_id") && selectRow.getLong("assgrp_id") > 0L) {
                accBalView.showTipNotification(ResManager.loadKDString("明细核算维度行不支持穿透查询总分类账。", "AccBalNavService_4", GLApp.instance.formpluginModule()));// 辅助余额行不支持穿透。
                return;
            }
            if (selectRow.containsProperty("accountnumber")) {
                // Several accounts can share one number, so every id found under this org, end
                // period and account table is passed on. If none is found, an empty list is
                // passed.
                String accNum = selectRow.getString("accountnumber.number");
                IAccountQueryService service = getAccountQueryService();
                try (DataSet set = service.queryAccount(Collections.singletonList(orgId), queryParam.getEndPeriod(), queryParam.getAccountTable(),
                        Lists.newArrayList(new QFilter("number", "=", accNum)), "id")) {
                    paramBuilder.accounts(new ArrayList<>(getLongs(set, "id")));
                }
            }
            if (selectRow.containsProperty("currencyid_id")) {
                long currencyId = selectRow.getLong("currencyid_id");
                // A zero currency id leaves the copied currency filter as it was.
                if (currencyId != 0L) {
                    paramBuilder.currency(currencyId);
                }
            }

            ReportShowParameter finish = paramBuilder.finish();
            finish.setLinkQuery(true);
            accBalView.showForm(finish);
        } else {
            accBalView.showTipNotification(ResManager.loadKDString("选中行为虚体组织数据，不支持联查总分类账。",
                    "AccBalNavService_3", GLApp.instance.formpluginModule()));
        }
    }

    protected MulOrgQPRpt getQueryParam(IReportView accBalView) {
        FilterInfo filter = accBalView.getQueryParam().getFilter();
        // The cast relies on the factory returning a MulOrgQPRpt for the account balance form. The
        // value may come from a thread-level cache.
        MulOrgQPRpt queryParam = (MulOrgQPRpt) QueryParamFactory.createOrGetWithThreadCache(filter, "gl_rpt_accountbalance");
        return queryParam;
    }

    public static Set<Long> getLongs(DataSet ds, String aliaId) {
        // A set, so ids repeated in the data set are kept once.
        Set<Long> ids = new HashSet<>(128);
        ds.forEach(r -> ids.add(r.getLong(aliaId)));
        return ids;
    }

    protected void checkGenLedgerPerm(long orgId) {
        HasPermOrgResult allPermOrgs = getPermOrgsResult("gl_rpt_generalledger", PermissonType.VIEW.getPermId());
        // Passes when the user has permission on every org or on this particular org.
        if (!allPermOrgs.hasAllOrgPerm() && !allPermOrgs.getHasPermOrgs().contains(orgId)) {
            throw new KDBizException(ResManager.loadKDString("无“总分类账”的“查询”权限，请联系管理员。",
                    "AccBalNavService_5", GLApp.instance.formpluginModule()));
        }
    }

    protected DynamicObject getSelectedRow(IReportView accBalView) {
        ReportList control = (ReportList) accBalView.getControl("reportlistap");
        int[] selectRows = control.getEntryState().getSelectedRows();
        // No selection returns null, which navGenLedger turns into a tip.
        if (selectRows.length <= 0) {
            return null;
        }
        IReportListModel reportModel = control.getReportModel();
        return reportModel.getRowData(selectRows[0]);
    }

    protected IAccountQueryService getAccountQueryService() {
        return BDGLServiceFactory.getService(IAccountQueryService.class);
    }

    protected HasPermOrgResult getPermOrgsResult(String entityId, String permId) {
        return AccSysUtil.getAllPermOrgs(entityId, permId);
    }
}
