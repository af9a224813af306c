/*
 * Deletes the given process templates and everything attached to them. It loads the matching
 * templates, then for each one deletes its resource, its release logs by template id, and finally
 * the template row. Ids that match no template are skipped, since the loop only runs over rows
 * found. Nothing is returned.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityManager;

/**
 * 删除流程模板
 *
 */
public class DeleteProcTemplatesCmd implements Command<Void> {

	private List<Long> templateIds;
	
	public DeleteProcTemplatesCmd(List<Long> templateIds) {
		this.templateIds = templateIds;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		ProcTemplateEntityManager procTplManager = commandContext.getProcTemplateEntityManager();
		ProcTemplateReleaseLogEntityManager procTplReleaseLogManager = commandContext.getProcTemplateReleaseLogEntityManager();
		QFilter[] filters = new QFilter[] {new QFilter("id", "in", templateIds)};
		// Only resourceid is requested; each template's id is also read in the loop.
		List<ProcTemplateEntity> templates = procTplManager.findByQueryFilters(filters, "resourceid", null);
		for (ProcTemplateEntity template : templates) {
			resourceManager.delete(template.getResourceId());
			procTplReleaseLogManager.deleteByProcTplId(template.getId());
			// The template row goes last, after the resource and release logs that refer to it.
			procTplManager.delete(template);
		}
		return null;
	}

}
