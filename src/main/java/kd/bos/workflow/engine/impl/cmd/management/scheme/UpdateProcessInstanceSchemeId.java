/*
 * Sets the given scheme id on every runtime execution of a process definition, then on the
 * historic process instances whose ids match those executions' process instance ids. If the
 * definition has no executions, nothing is changed, including history. The instance ids are
 * collected into a set, so several executions of one instance produce a single historic lookup
 * entry.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;

public class UpdateProcessInstanceSchemeId implements Command<Void>, Serializable{
	
	private static final long serialVersionUID = 7021378533610589085L;
	private Log log = LogFactory.getLog(getClass());
	private Long procDefId;
	private Long schemeId;
	
	public UpdateProcessInstanceSchemeId(Long procDefId, Long schemeId) {
		this.procDefId = procDefId;
		this.schemeId = schemeId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		QFilter[] filters = { new QFilter("processDefinitionId", "=", procDefId) };
		ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
		// Each execution is saved one at a time while its process instance id is collected for the
		// historic query.
		List<ExecutionEntity> executions = executionManager.findByQueryFilters(filters, true);
		if(executions== null || executions.isEmpty()) {
			return null;
		}
		
		// A set, because several executions can belong to the same process instance.
		Set<Long> procInstIds = new HashSet<Long>(executions.size());
		for(ExecutionEntity execution : executions) {
			execution.setSchemeId(schemeId);
			executionManager.update(execution);
			procInstIds.add(execution.getProcessInstanceId());
		}
		log.info(String.format("更新流程实例 %s 的方案ID为 %s，要更新的流程实例ID：%s", procDefId, schemeId, procInstIds));
		//历史流程实例ID是与当前实例相同的，所以可以从流程实例ID中获取
		filters = new QFilter[] { new QFilter("id", "in", procInstIds) };
		HistoricProcessInstanceEntityManager hisProcInstManager = commandContext.getHistoricProcessInstanceEntityManager();
		// Only historic instances that still have a runtime execution are updated; finished
		// instances with no executions keep their old scheme id.
		List<HistoricProcessInstanceEntity> procInsts = hisProcInstManager.findByQueryFilters(filters, true);
		for(HistoricProcessInstanceEntity entity : procInsts) {
			entity.setSchemeId(schemeId);
			hisProcInstManager.update(entity);
		}
		return null;
	}
}
