/*
 * Turns a task's displayable audit point instances into AuditPointResult objects. It runs
 * GetAuditPointInstancesByTaskIdCmd directly in the same command context, then copies id, type,
 * display name, description, check result and failed reason from each entity, keeping their order.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.task.AuditPointResult;

public class GetAuditPointResultsByTaskCmd implements Command<List<AuditPointResult>>, Serializable {
	
	private static final long serialVersionUID = 2586091517101135758L;

	private Long taskId;
	
	public GetAuditPointResultsByTaskCmd(Long taskId) {
		this.taskId = taskId;
	}

	@Override
	public List<AuditPointResult> execute(CommandContext commandContext) {
		GetAuditPointInstancesByTaskIdCmd cmd = new GetAuditPointInstancesByTaskIdCmd(taskId);
		List<AuditPointInstanceEntity> ret = cmd.execute(commandContext);
		if (WfUtils.isNotEmptyForCollection(ret)) {
			// The capacity of 8 is only a starting size; the list grows for more entities.
			List<AuditPointResult> auditPoints = new ArrayList<AuditPointResult>(8);
			for (AuditPointInstanceEntity entity : ret) {
				AuditPointResult item = new AuditPointResult();
				item.setId(entity.getId());
				item.setType(entity.getType());
				item.setDisplayName(entity.getDisplayname());
				item.setDescription(entity.getDescription());
				item.setCheckResult(entity.getCheckResult());
				item.setFailedReason(entity.getFailedReason());
				auditPoints.add(item);
			}
			return auditPoints;
		}
		// A null or empty lookup gives an immutable empty list, unlike the mutable list built
		// above.
		return Collections.emptyList();
	}

}
