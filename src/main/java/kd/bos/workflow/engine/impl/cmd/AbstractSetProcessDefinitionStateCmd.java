/*
 * Changes the enable flag of process definitions for subclasses that supply the target suspension
 * state and a log operation name. execute first resolves one definition from a given entity, from
 * an id, or as the latest definition for a key. It then marks that definition enabled or disabled,
 * saves it, drops it from the deployment cache and writes an operation log entry. The entity
 * constructor skips any lookup, while the id/key constructor needs at least one of the two values.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * 启用/停用（挂起）流程定义的基础命令：按 id、实体或流程标识找到流程定义，改变其状态，
 * 清掉缓存中的流程定义并记操作日志。
 */
public abstract class AbstractSetProcessDefinitionStateCmd implements Command<List<ProcessDefinitionEntity>> {

	protected static Log logger = LogFactory.getLog(AbstractSetProcessDefinitionStateCmd.class);
	protected Log log = LogFactory.getLog(getClass());

	protected Long processDefinitionId;
	protected String processDefinitionKey;
	protected ProcessDefinitionEntity processDefinitionEntity;
	protected Date executionDate;

	/**
	 * Uses the given entity as it is, so no lookup or existence check runs for it.
	 */
	public AbstractSetProcessDefinitionStateCmd(ProcessDefinitionEntity processDefinitionEntity, Date executionDate) {
		this.processDefinitionEntity = processDefinitionEntity;
		this.executionDate = executionDate;
	}

	/**
	 * Either id or key may be null, but not both; when both are set the id is used, and the key
	 * only shows up in the not-found message.
	 */
	public AbstractSetProcessDefinitionStateCmd(Long processDefinitionId, String processDefinitionKey, Date executionDate) {
		this.processDefinitionId = processDefinitionId;
		this.processDefinitionKey = processDefinitionKey;
		this.executionDate = executionDate;
	}

	@Override
	public List<ProcessDefinitionEntity> execute(CommandContext commandContext) {
		List<ProcessDefinitionEntity> processDefinitions = findProcessDefinition(commandContext);
		changeProcessDefinitionState(commandContext, processDefinitions);
		return processDefinitions;
	}

	/**
	 * Returns a list of exactly one entity or throws. A supplied entity takes priority over id and
	 * key.
	 */
	protected List<ProcessDefinitionEntity> findProcessDefinition(CommandContext commandContext) {
		if (processDefinitionEntity != null) {
			List<ProcessDefinitionEntity> list = new ArrayList<ProcessDefinitionEntity>(1);
			list.add(processDefinitionEntity);
			return list;
		}
		if (processDefinitionId == null && processDefinitionKey == null) {
			throw new WFIllegalArgumentException("Process definition id or key cannot be null");
		}
		ProcessDefinitionEntityManager processDefinitionManager = commandContext.getProcessDefinitionEntityManager();
		// The id wins over the key. A key alone resolves to the newest definition with that key,
		// e.g. id null and key "leave" gives the latest "leave" definition.
		ProcessDefinitionEntity processDefinition = processDefinitionId != null
				? processDefinitionManager.findById(processDefinitionId)
				: processDefinitionManager.findLatestProcessDefinitionByKey(processDefinitionKey);
		// Reports both id and key because the caller may have set either one.
		if (processDefinition == null) {
			throw new WFObjectNotFoundException(String.format("Cannot find process definition for id '%s' or key '%s'",
					processDefinitionId, processDefinitionKey), ProcessDefinition.class);
		}
		List<ProcessDefinitionEntity> list = new ArrayList<ProcessDefinitionEntity>(1);
		list.add(processDefinition);
		return list;
	}

	/**
	 * 启用记为 enable，停用记为 disable；缓存中的流程定义失效，下次使用时重新读取。
	 */
	protected void changeProcessDefinitionState(CommandContext commandContext, List<ProcessDefinitionEntity> processDefinitions) {
		SuspensionState state = getProcessDefinitionSuspensionState();
		// Any state other than ManagementConstants.ACTIVE, a suspended one for example, yields the
		// disable flag.
		String enable = ManagementConstants.ACTIVE.equals(state) ? ManagementConstants.ENABLE_ENABLE : ManagementConstants.ENABLE_DISABLE;
		for (ProcessDefinitionEntity processDefinition : processDefinitions) {
			processDefinition.setEnable(enable);
			commandContext.getProcessDefinitionEntityManager().update(processDefinition);
			// Removing the cached copy by id after the update makes later users reload the
			// definition instead of reading the old enable flag.
			commandContext.getDeploymentManager().getProcessDefinitionCache().remove(processDefinition.getId());
			WfUtils.addLog("wf_processdefinition", getOperationLogName(),
					String.format(ResManager.loadKDString("流程定义ID：“%s”。", "AbstractSetProcessDefinitionStateCmd_1", "bos-wf-engine", new Object[0]),
							processDefinition.getId()));
		}
	}

	/**
	 * Decides which enable flag changeProcessDefinitionState writes.
	 */
	protected abstract SuspensionState getProcessDefinitionSuspensionState();

	/** 延期执行时的作业处理器类型；为空表示不支持延期执行 */
	protected abstract String getDelayedExecutionJobHandlerType();

	/**
	 * Operation name recorded in the log; one entry is written per changed definition.
	 */
	protected abstract String getOperationLogName();

	/** 流程定义下流程实例的状态变更命令 */
	protected abstract AbstractSetProcessInstanceStateCmd getProcessInstanceChangeStateCmd(ProcessInstance processInstance);

}
