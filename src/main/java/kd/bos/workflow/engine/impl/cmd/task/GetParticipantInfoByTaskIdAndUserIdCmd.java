/*
 * Resolves how one user takes part in a task, using historic identity links. It reports the link
 * type, the task id the link actually belongs to, and whether the link is a delegation. It first
 * scans the task's own participants, newest first. If the user is not among them, it retries under
 * the parent task recorded on those links. Any miss returns an empty mutable map.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;

public class GetParticipantInfoByTaskIdAndUserIdCmd implements Command<Map<String, Object>>, Serializable {

    private static final long serialVersionUID = 1L;

    protected Long taskId;
    
    protected Long userId;
	
	/**
	 * These constants are the keys under which callers read the values of the result map.
	 */
	public static final String MAPKEYFORIDENTITYLINKTYPE = "mapKeyForIdentityLinkType";
	public static final String MAPKEYFORISCURRENT = "mapKeyForIsCurrent";

	/**
	 * 是否委托任务
	 */
	public static final String ISDELEGTE = "isDelegte";
	public static final String REALTASKID = "realTaskId";
	
	private Log logger = LogFactory.getLog(this.getClass());
	
	/**
	 * 
	 * @param taskId 任务id，当前任务下找不到参与人时通过父任务找回实际任务id
	 */
    public GetParticipantInfoByTaskIdAndUserIdCmd(Long taskId, Long userId){
	this.taskId= taskId;
	this.userId = userId;
    }

	public Map<String, Object> execute(CommandContext commandContext) {
		logger.debug("kd.bos.workflow.engine.impl.cmd.task.GetParticipantInfoByTaskIdAndUserIdCmd.execute params userid :"+this.userId+"; taskid :"+this.taskId);
		Map<String, Object> returnInfo = new HashMap<String, Object>();
		//传入当前操作人
		if ( WfUtils.isEmpty(this.userId)) {
			return returnInfo;
		}
		HistoricIdentityLinkEntityManager manager = commandContext.getHistoricIdentityLinkEntityManager();
		// Only the columns needed for matching and for building the result are loaded.
		List<HistoricIdentityLinkEntity> infos = manager.findParticipantsByTaskId(this.taskId, "userId, taskId, parenttaskid, endTime, type, delegateid", "createDate desc");
		if (null == infos || infos.isEmpty()) {
			return returnInfo;
		}
		HistoricIdentityLinkEntity info = null;
		Long parentTaskId = null;
		for (HistoricIdentityLinkEntity hiEntity : infos) {
			if (null == hiEntity) {
				continue;
			}
			// The first non-empty parent task id seen is kept, and later links do not replace it.
			if (WfUtils.isEmpty(parentTaskId)) {
				parentTaskId = hiEntity.getParenttaskid();
			}
			// userId is non-null here because of the early return, so this equals call cannot
			// throw.
			if (this.userId.equals(hiEntity.getUserId())) {
				info = hiEntity;
				break;
			}
		}
		if (null == info && WfUtils.isNotEmpty(parentTaskId)) {
			//当前任务下未找到时，按父任务查找参与者
			infos = manager.findParticipantsByParentTaskId(parentTaskId,userId);
			if (null == infos || infos.isEmpty()) {
				return returnInfo;
			}
			info = infos.get(0);
		}
		if (null == info) {
			return returnInfo;
		}
		returnInfo.put(GetParticipantInfoByTaskIdAndUserIdCmd.MAPKEYFORIDENTITYLINKTYPE, info.getType());
		returnInfo.put(GetParticipantInfoByTaskIdAndUserIdCmd.REALTASKID, info.getTaskId());
		// isDelegte is TRUE when the link carries a delegate id, and FALSE otherwise.
		returnInfo.put(GetParticipantInfoByTaskIdAndUserIdCmd.ISDELEGTE, WfUtils.isNotEmpty(info.getDelegateId()) ? Boolean.TRUE : Boolean.FALSE);
		logger.debug("kd.bos.workflow.engine.impl.cmd.task.GetParticipantInfoByTaskIdAndUserIdCmd.execute result: "+returnInfo);
		return returnInfo;
	}

}
