/*
 * Returns the latest process definition stored under the given key, via the process definition
 * entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 获取最新流程定义Cmd
 *
 */
public class GetLatestProcessDefinitionCmd implements Command<ProcessDefinitionEntity>, Serializable {

	private static final long serialVersionUID = 4458864647248080395L;

	private String key;

	public GetLatestProcessDefinitionCmd(String key) {
		this.key = key;
	}

	@Override
	public ProcessDefinitionEntity execute(CommandContext commandContext) {
		// A null key is rejected with WFIllegalArgumentException before any lookup; an empty
		// string is not checked and goes straight to the query.
		if (key == null)
			throw new WFIllegalArgumentException("key is null");

		return commandContext.getProcessDefinitionEntityManager().findLatestProcessDefinitionByKey(key);
	}
}
