/*
 * Finds the reject nodes offered by one decision option of a task. It runs
 * GetApprovalDecisionOptionsCmd in the same command context and picks the first option whose
 * number equals the given code. It then returns that option's reject options. If no option
 * matches, it returns an immutable empty list.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 通过任务Id和动作编码获取退回节点
 */
public class GetRejectNodeCmd implements Command<List<WFRejectNodesModel>>, Serializable {

	private static final long serialVersionUID = 3709570979470834711L;
	private Long taskId;
	private String decisionOptionNumber;

	public GetRejectNodeCmd(Long taskId, String decisionOptionNumber) {
		this.taskId = taskId;
		this.decisionOptionNumber = decisionOptionNumber;
	}

	@Override
    public List<WFRejectNodesModel> execute(CommandContext commandContext) {
		GetApprovalDecisionOptionsCmd cmd = new GetApprovalDecisionOptionsCmd(taskId);
		List<WFDecisionOption> options = cmd.execute(commandContext);
		for (WFDecisionOption option : options) {
			String optionNumber = option.getNumber();
			// A null option number never matches, and neither does a null decisionOptionNumber,
			// because equals(null) is false.
			if (optionNumber != null && optionNumber.equals(decisionOptionNumber)) {
				return option.getRejectOptions();
			}
		}
		return Collections.emptyList();
    }

}
