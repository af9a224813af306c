/*
 * Builds the query filters for a batch load of process models of one type that are not discarded.
 * If an application or cloud id is given, the filter is narrowed to that id's category. If the id
 * has no category, null is returned instead of any filters.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;

/**
 * @ClassName: LoadAllProcessModelsCmd
 * @Description: 批量获取流程模型, 可按应用或云过滤
 */
public class LoadAllProcessModelsCmd extends AbstractQueryProcessModelsCmd {
	private String procType;
	private String appOrCloudId;

	public LoadAllProcessModelsCmd(String procType, String appOrCloudId) {
		this.procType = procType;
		this.appOrCloudId = appOrCloudId;
	}

	@Override
	protected QFilter[] getQueryFilters(CommandContext commandContext) {
		QFilter procTypeFilter = new QFilter("type", "=", procType);
		if (WfUtils.isNotEmpty(appOrCloudId)) {
			QFilter[] filters = new QFilter[] {new QFilter("applicationid", "=", appOrCloudId)};
			List<ProcessCategoryEntity> cates =
					commandContext.getProcessCategoryEntityManager().findByQueryFilters(filters, "id", "id desc");
			// No category matches the given id, so null is returned rather than filters by type
			// alone.
			if (cates.isEmpty()) {
				return null;
			}
			// Only the first category is used; the lookup orders by id descending, so this is the
			// matching category with the highest id.
			procTypeFilter.and(new QFilter("categoryid", "=", cates.get(0).getId()));
		}

		QFilter notDiscardFilter = new QFilter("discard", "=", Boolean.valueOf(false));
		return new QFilter[] {procTypeFilter, notDiscardFilter};
	}
}
