/*
 * Maps each requested user id to a localized display name for one task: participant display info
 * for the task is fetched once for the whole list, and each user whose entry is empty falls back
 * to their plain user name.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

/**
 * 根据TaskId和UserId获取显示格式
 * 
 */
public class GetNameFormatByTaskIdAndUserIdCmd implements Command<Map<Long, ILocaleString>> , Serializable{

	private static final long serialVersionUID = -1489505706385755452L;
	private Long taskId;
	private List<Long> userIds;

	public GetNameFormatByTaskIdAndUserIdCmd(Long taskId, List<Long> userIds) {
		this.taskId = taskId;
		this.userIds = userIds;
	}

	@Override
	public Map<Long, ILocaleString> execute(CommandContext commandContext) {
		Map<Long, ILocaleString> result = new HashMap<Long, ILocaleString>();
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		Map<Long, ILocaleString> nameFormatMap = ParticipantHelper.getParticipantDisplayInfo(taskEntity, userIds);
		for (Long userId : userIds) {
			// The result keeps every id in userIds, including ids missing from nameFormatMap; an
			// id listed twice just writes the same key again with the same value.
			result.put(userId, WfUtils.isEmpty(nameFormatMap.get(userId))?WfUtils.findUserName(userId):nameFormatMap.get(userId));
		}

		return result;
	}

}
