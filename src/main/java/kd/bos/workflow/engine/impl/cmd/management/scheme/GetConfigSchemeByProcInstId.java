/*
 * Finds the configuration scheme a process instance runs under. It looks the id up as a running
 * execution first and falls back to the historic process instance when no execution has that id.
 * It then loads the scheme by the recorded scheme id, and returns null when that id is empty.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class GetConfigSchemeByProcInstId implements Command<DynamicConfigSchemeEntity>, Serializable {

	private static final long serialVersionUID = 6694473196522800135L;

	private Long procInstId;

	public GetConfigSchemeByProcInstId(Long procInstId) {
		this.procInstId = procInstId;
	}

	@Override
	public DynamicConfigSchemeEntity execute(CommandContext commandContext) {
		Long schemeId = null;
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(procInstId);
		if (execution != null) {
			schemeId = execution.getSchemeId();
		} else {
			HistoricProcessInstanceEntity procInstEntity = commandContext.getHistoricProcessInstanceEntityManager()
					.findById(procInstId);
			schemeId = procInstEntity.getSchemeId();
		}
		// A scheme id that WfUtils.isEmpty treats as empty means the instance has no scheme, so
		// null is returned and no scheme lookup happens.
		if (WfUtils.isEmpty(schemeId)) {
			return null;
		}
		return commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId);
	}

}
