/*
 * Deletes a template category together with its direct children, in two calls. Without confirm, it
 * counts the templates filed under those categories and returns a message if any exist, or null
 * otherwise. With confirm, it deletes the category rows and returns null. execute builds one
 * filter for both steps; only the field it tests changes.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityManager;

/**
 * 删除流程模板分类
 *
 */
public class DeleteProcTemplateCategoryCmd implements Command<String> {

	private Long categoryId;
	private boolean confirm = false;

	/**
	 * 删除流程模板分类
	 * 
	 * @param confirm
	 *            是否确认删除
	 */
	public DeleteProcTemplateCategoryCmd(Long categoryId, boolean confirm) {
		this.categoryId = categoryId;
		this.confirm = confirm;
	}

	@Override
	public String execute(CommandContext commandContext) {
		QFilter[] filters = null;
		QFilter categoryFilter = null;
		// 查询子分类，若非空，则将子分类与当前分类一同处理
		filters = new QFilter[] { new QFilter("parent", "=", categoryId) };
		// The check filters templates by their category field, while the delete filters category
		// rows by id, so the same id set needs a different field name.
		String field = confirm ? "id" : "category";
		ProcTemplateCategoryEntityManager categoryManager = commandContext.getProcTemplateCategoryEntityManager();
		// Only direct children (parent equals categoryId) are found; deeper levels are not
		// gathered.
		List<ProcTemplateCategoryEntity> childrenCategories = categoryManager.findByQueryFilters(filters, "id", null);
		if (!childrenCategories.isEmpty()) {
			// Sized for the children plus the category itself, which is added first.
			Set<Long> ids = new HashSet<Long>(childrenCategories.size() + 1);
			ids.add(categoryId);
			for (ProcTemplateCategoryEntity category : childrenCategories) {
				ids.add(category.getId());
			}
			categoryFilter = new QFilter(field, "in", ids);
		} else {
			categoryFilter = new QFilter(field, "=", categoryId);
		}
		// 确认删除
		if (confirm) {
			confirmDelete(categoryManager, categoryFilter);
			return null;
		}
		// 验证
		return verifyCanDelete(commandContext, categoryFilter);
	}

	private void confirmDelete(ProcTemplateCategoryEntityManager categoryManager, QFilter categoryFilter) {
		// 执行删除
		categoryManager.deleteByFilters(new QFilter[] { categoryFilter });
	}

	/**
	 * 模板分类删除时，会将分类及其下属子分类删除，所以需判断这些分类下面是否有模板
	 */
	private String verifyCanDelete(CommandContext commandContext, QFilter categoryFilter) {
		// 验证
		long count = commandContext.getProcTemplateEntityManager().countByFilter("id",
				new QFilter[] { categoryFilter }, false);
		// Any template in the category or its children blocks deletion; a null return means the
		// caller may confirm.
		if (count > 0)
			return ResManager.loadKDString("该分类下存在审批流或业务流流程模板，不能删除。",
					"DeleteProcTemplateCategoryCmd_1", "bos-wf-engine", new Object[0]);
		return null;
	}

}
