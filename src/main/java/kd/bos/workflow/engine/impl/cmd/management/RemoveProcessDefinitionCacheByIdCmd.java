/*
 * Evicts a process definition from the deployment cache and then asks ProcessDefinitionUtil for
 * the same process again, so later readers use a freshly loaded definition. An optional process
 * instance id is also evicted as a cache key and passed to that reload.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class RemoveProcessDefinitionCacheByIdCmd implements Command<Void>,Serializable {
	private static final long serialVersionUID = -2813361606673015975L;

	/**
	 * Used only for the debug line that names the evicted definition id.
	 */
	private Log log = LogFactory.getLog(getClass());
	
	private Long processDefinitionId;
	private Long processInstanceId;
	
	public RemoveProcessDefinitionCacheByIdCmd(Long processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}
	
	/**
	 * The instance id is also removed from the cache and passed to
	 * ProcessDefinitionUtil.getProcess together with the definition id.
	 */
	public RemoveProcessDefinitionCacheByIdCmd(Long processDefinitionId,
			Long processInstanceId) {
		this(processDefinitionId);
		this.processInstanceId = processInstanceId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		if(processDefinitionId == null){
			throw new WFIllegalArgumentException("processDefinitionId is null");
		}
		log.debug("remove processDefinitionCache " + processDefinitionId);
		// The cache is reached through the thread's current command context, not through the
		// commandContext parameter.
		DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache = Context
				.getCommandContext().getProcessEngineConfiguration()
				.getDeploymentManager().getProcessDefinitionCache();
		processDefinitionCache.remove(processDefinitionId);
		if(processInstanceId != null){
			processDefinitionCache.remove(processInstanceId);
		}
		// The returned process is discarded. The call is made only to load the definition again
		// right after the eviction.
		ProcessDefinitionUtil.getProcess(processDefinitionId, processInstanceId);
		return null;
	}
}
