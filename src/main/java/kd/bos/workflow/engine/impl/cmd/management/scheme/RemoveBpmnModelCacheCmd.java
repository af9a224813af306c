/*
 * Clears cached BPMN models either for one process instance or for a scheme and the process
 * instances bound to it. A process instance id takes precedence, the scheme id is used only when
 * no instance id is given, and with neither nothing happens. For a scheme, the scheme's own model
 * is removed first. Each scope execution referencing the scheme is then updated and its process
 * instance's entry is dropped from the process definition cache.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 清除bpmnModel缓存，根据流程实例id，或者方案id
 *
 */
public class RemoveBpmnModelCacheCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 5063144178789910350L;

	private Log log = LogFactory.getLog(getClass());
	
	private Long processInstanceId;
	
	private Long schemeId;

	public RemoveBpmnModelCacheCmd(Long processInstanceId, Long schemeId) {
		this.processInstanceId = processInstanceId;
		this.schemeId = schemeId;
	}


	@Override
	public Void execute(CommandContext commandContext) {
		
		if(processInstanceId != null) {
			// 移除实例缓存
			ProcessDefinitionUtil.removeBPMNModel(processInstanceId);
		}
		else if(schemeId != null) {
			// 移除方案缓存
			removeSchemeCache(commandContext);
		}

		return null;
	}


	private void removeSchemeCache(CommandContext commandContext) {

		// 移除方案缓存
		ProcessDefinitionUtil.removeBPMNModel(schemeId);
		
		// 找到引用方案的所有流程实例
		QFilter[] filters = new QFilter[2];
		filters[0] = new QFilter("schemeId", "=", schemeId);
		// Only executions flagged as scope are fetched; their cache entries are removed by process
		// instance id.
		filters[1] = new QFilter("scope", "=", Boolean.TRUE);
		List<ExecutionEntity> executions = commandContext.getExecutionEntityManager().findByQueryFilters(filters, true);
		log.debug(String.format("清除引用方案%s的流程实例缓存！", schemeId));
		if(executions != null && !executions.isEmpty()) {
			
			DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache = commandContext.getProcessEngineConfiguration().getDeploymentManager().getProcessDefinitionCache();
			// 强制更新流程实例
			// 移除流程实例缓存
			for(ExecutionEntity execution : executions) {
				// Each execution is written back before its cache entry is removed.
				commandContext.getExecutionEntityManager().update(execution, false);
				log.debug(String.format("--移除流程实例 %s 的缓存：", execution.getProcessInstanceId()));
				processDefinitionCache.remove(execution.getProcessInstanceId());
			}
			
		}
		
	}
	
}
