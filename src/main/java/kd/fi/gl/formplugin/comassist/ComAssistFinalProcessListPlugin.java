/*
 * List plugin that adapts columns and filters for common assist fields ("comassist" keys), always
 * using the balanced group option. Before columns are created, it adapts each comassist column
 * that belongs to the group through ComAssistService and hides the rest. Before binding, it makes
 * only the first comassist column visible by default in user column settings. In setFilter, it
 * widens name filters to also match empty values. It also adds data-permission filters for group
 * fields that have no filter set by the user.
 */
package kd.fi.gl.formplugin.comassist;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.comassist.CommonAssistField;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.enums.ControlVisible;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 基础资料辅助核算过滤字段的解析
 */
public class ComAssistFinalProcessListPlugin extends CommonAssistListPlugin {
	/**
	 * Compared with a filter's CP so that explicit "is not null" filters are not widened.
	 */
	private static final String NOT_NULL_CP = "is not null";
	
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		CommonAssistGroup group = super.getCommonAssistGroup(FilterValueMode.COMMON_SEARCH_CACHE, getGroupOption());
		List<ListColumn> comAssistListColumnList = args.getListColumns().stream()
				.filter(ListColumn.class::isInstance)
				.map(ListColumn.class::cast)
				.filter(column -> column.getFieldKey().startsWith("comassist"))
				.collect(Collectors.toList());

		if (group.isNotEmpty()) {
			Map<String, CommonAssistField> fieldIndex = group.getFieldIndex();
			comAssistListColumnList.forEach(comAssistColumn -> {
				// A key like "comassist1.name" is cut at the first dot to "comassist1" for the
				// group lookup; columns whose prefix is not in the group are hidden.
				CommonAssistField commonAssistField = fieldIndex.get(comAssistColumn.getFieldKey().split("\\.")[0]);
				if (Objects.nonNull(commonAssistField)) {
					ComAssistService.modifyListColumn(commonAssistField.getProperty(), comAssistColumn);
				} else {
					comAssistColumn.setVisible(ControlVisible.hide.value);
				}
			});
		} else {
			// 设置会计核算体系不包含的隐藏为不可见
			comAssistListColumnList.forEach(comAssistColumn ->
					comAssistColumn.setVisible(ControlVisible.hide.value));
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		CommonAssistGroup group = super.getCommonAssistGroup(FilterValueMode.DEFAULT, getGroupOption());

		if (e.getSource() instanceof BillList) {
			List<ListColumn> comAssistListColumnList = ((BillList) e.getSource()).getShowListColumns().stream()
					.filter(ListColumn.class::isInstance)
					.map(ListColumn.class::cast)
					.filter(column -> column.getFieldKey().startsWith("comassist"))
					.collect(Collectors.toList());

			// With a non-empty group, only columns starting with the first comassist key stay
			// shown.
			if (group.isNotEmpty()) {
				// 公共辅助核算只显示第一个
				comAssistListColumnList.forEach(comAssistColumn -> {
					Optional<Map<String, Object>> userConfigColumnSettings =
							Optional.ofNullable(comAssistColumn.getUserConfigColumnSettings());
					int visible = comAssistColumn.getFieldKey().startsWith(CommonAssistUtil.getComassistField(1))
							? ControlVisible.show.value : ControlVisible.hide.value;
					// putIfAbsent keeps a visibility the user already chose for the first column,
					// while put forces the other columns hidden; columns with no user settings are
					// left alone.
					if (visible == ControlVisible.show.value) {
						userConfigColumnSettings.ifPresent(config -> config.putIfAbsent("visible",
								ControlVisible.show.value));
					} else {
						userConfigColumnSettings.ifPresent(config ->
								config.put("visible", ControlVisible.hide.value));
					}
				});
			} else {
				comAssistListColumnList.forEach(comAssistColumn -> {
					Optional<Map<String, Object>> userConfigColumnSettings = Optional.ofNullable(comAssistColumn.getUserConfigColumnSettings());
					userConfigColumnSettings.ifPresent(config -> config.put("visible", ControlVisible.hide.value));
				});
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		//改变基础资料辅助核算过滤字段为null的过滤条件
		List<QFilter> qFilters = e.getQFilters();
		for (QFilter qFilter : qFilters) {
			String property = qFilter.getProperty();
			// A name filter such as comassist1.name like "x" becomes (comassist1.name like "x" or
			// empty/not exists), so rows without a value still appear.
			if (property.contains("comassist") && property.contains("name")
					&& !qFilter.getCP().equals(NOT_NULL_CP)) {
				qFilter.or(QFilter.emptyOrNotExists(property));
			}
		}

		CommonAssistGroup group = super.getCommonAssistGroup(FilterValueMode.DEFAULT, getGroupOption());
		if (group.isNotEmpty()) {
			group.getFields().forEach(field -> {
				// 字段下没有做过滤条件时,进行过滤
				if (CollectionUtils.isEmpty(GLUtil.getCustomFilterIds(this.getView(), field.getKey() + ".id"))) {
					ComAssistService.getDataPermIds(field.getProperty(), getOrgID(), "id")
							.ifPresent(ids -> e.getQFilters().add(new QFilter(getBalanceComAssistFilterField(), "in", ids)));
				}
			});
		}
	}
	/**
	 * 获取余额表辅助核算过滤字段
	 *
	 * @return 过滤字段
	 */
	protected String getBalanceComAssistFilterField() {
		// Filter path depends on the list's bill form. gl_autotrans goes through its entry,
		// gl_voucheramortacheme uses "comassist1.id" when the first key is comassist1, and other
		// forms use the fbasedataid id path.
		String billFormId = ((IListView) getView()).getBillFormId();
		String comAssistKey = CommonAssistUtil.getComassistField(1);
		switch (billFormId) {
			case "gl_autotrans":
				return "autotransentry." + comAssistKey + ".fbasedataid.id";
			case "gl_voucheramortacheme":
				if("comassist1".equals(comAssistKey)) {
					return comAssistKey + ".id";
				}
				else {
					return "entryentity." + comAssistKey + ".id";
				}
			default:
				return comAssistKey + ".fbasedataid.id";
		}
	}

	@Override
	GroupOption getGroupOption() {
		// Passed to every getCommonAssistGroup call in this plugin.
		return GroupOption.BALANCED;
	}
}
