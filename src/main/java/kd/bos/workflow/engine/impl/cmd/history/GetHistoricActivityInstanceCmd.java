/*
 * Chooses between two queries on the historic activity instance manager: with no activity id it
 * lists every activity instance of the process, otherwise only the instances of that activity
 * within the process.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

/**
 * 查询流程中所有或指定节点的历史节点实例
 */
@SuppressWarnings("PMD.LooseCoupling")
public class GetHistoricActivityInstanceCmd implements Command<List<HistoricActivityInstanceEntity>>, Serializable {

	private static final long serialVersionUID = 1L;

	protected Long processInstanceId;
	protected String activityId;

	/**
	 * Leaves activityId null, which sends execute down the whole-process branch.
	 */
	public GetHistoricActivityInstanceCmd(Long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public GetHistoricActivityInstanceCmd(Long processInstanceId, String activityId) {
		this.processInstanceId = processInstanceId;
		this.activityId = activityId;
	}

	@Override
	public List<HistoricActivityInstanceEntity> execute(CommandContext commandContext) {
		// WfUtils.isEmpty picks the branch, so an empty activity id is handled the same as an
		// absent one.
		if (WfUtils.isEmpty(activityId)) {
			return commandContext.getHistoricActivityInstanceEntityManager().findByProcessInstanceId(processInstanceId);
		}
		return commandContext.getHistoricActivityInstanceEntityManager().findByActivityId(processInstanceId,
				activityId);

	}
}
