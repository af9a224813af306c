package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * Disables the other enabled versions of a process definition (same key), so that only the given
 * one stays enabled; the process configs of the disabled versions follow.
 */
public class DisableOtherProcessCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;

	private ProcessDefinitionEntity processDefinition;

	public DisableOtherProcessCmd(ProcessDefinitionEntity processDefinition) {
		this.processDefinition = processDefinition;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		ProcessDefinitionEntityManager manager = commandContext.getProcessDefinitionEntityManager();
		QFilter[] filters = { new QFilter("key", "=", processDefinition.getKey()),
				new QFilter("id", "!=", processDefinition.getId()),
				new QFilter("enable", "=", ManagementConstants.ENABLE_ENABLE) };
		List<ProcessDefinitionEntity> others = manager.findByQueryFilters(filters);
		boolean isBizFlow = BpmnModelUtil.isBizFlow(processDefinition.getType());
		for (ProcessDefinitionEntity other : others) {
			other.setEnable(ManagementConstants.ENABLE_DISABLE);
			manager.update(other);
			commandContext.getProcessConfigEntityManager().updateProcessConfigEnableState(isBizFlow, other.getId(), false);
		}
		return null;
	}
}
