package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntityManager;

/**
 * The direct child categories of a process category, by number; with an application given, only
 * those of that application.
 */
public class FindChildrenProcessCategoriesCmd implements Command<List<ProcessCategoryEntity>>, Serializable {

	private static final long serialVersionUID = 1L;

	private Long parentId;
	private String applicationId;

	public FindChildrenProcessCategoriesCmd(Long parentId, String applicationId) {
		this.parentId = parentId;
		this.applicationId = applicationId;
	}

	@Override
	public List<ProcessCategoryEntity> execute(CommandContext commandContext) {
		ProcessCategoryEntityManager manager = commandContext.getProcessCategoryEntityManager();
		EntityQueryBuilder<ProcessCategoryEntity> queryBuilder = manager.createQueryBuilder();
		queryBuilder.addFilter("parentid", parentId);
		if (WfUtils.isNotEmpty(applicationId)) {
			queryBuilder.addFilter("applicationid", applicationId);
		}
		queryBuilder.orderBy("number");
		return manager.findByQueryBuilder(queryBuilder);
	}
}
