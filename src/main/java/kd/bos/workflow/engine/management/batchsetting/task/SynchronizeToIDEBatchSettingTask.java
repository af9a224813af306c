/*
 * Synchronizes the default dynamic configuration of the given process definitions back to their
 * models. It loads every default scheme whose definition id is in the list, syncs each one,
 * reports progress per scheme and then reports success.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class SynchronizeToIDEBatchSettingTask extends AbstractBatchSettingTask {
	
	@Override
	public void executeTask(Map<String, Object> params) {
		int count = 0;
		int progress = 0;
		List<?> processDefinition = (List<?>) params.get("processDefinition");
		int size = processDefinition.size();
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		QFilter qProcDefId = new QFilter("processdefinitionid", "in", processDefinition);
		QFilter qDefault = new QFilter("isdefault", "=", Boolean.TRUE);
		List<Entity> entityList = wfService.getRepositoryService().findEntitiesByFilters("wf_processdynamicconfig", new QFilter[] {qProcDefId, qDefault}, "id", null);
		for (Entity scheme : entityList) {
			wfService.getRepositoryService().syncDynResourceDataToModel(scheme.getId());
			count++;
			// The divisor is the number of definitions, not the number of schemes found. With 4
			// definitions and 2 default schemes, progress goes 25, then 50, and never reaches 100.
			progress = 100 * count / size;
			String description = String.format(
					ResManager.loadKDString("同步至设计器 %1$s / %2$s", "AbstractBatchSettingPropertiesCmd_4", "bos-wf-engine", new Object[0]), count,
					size);
			this.updateProgress(progress, description);
		}
		this.feedbackResult();
	}

	@Override
	public void stop()  throws KDException {
		throw new WFException(
				ResManager.loadKDString("同步至设计中心已终止。", "SynchronizeToIDEBatchSettingTask_0", "bos-wf-engine", new Object[0]));
	}

}
