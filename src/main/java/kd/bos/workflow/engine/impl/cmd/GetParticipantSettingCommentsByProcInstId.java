/*
 * Loads the comment records of one process instance and rewrites the user name formatter of
 * comments made on user-task nodes. The new value is a combined delegation display built from the
 * assignor and assignee names. The first pass maps each comment to its node in the instance's main
 * process and collects task ids, so historic participants for all those tasks are fetched in a
 * single query. The second pass matches each comment's task and owner against those participants.
 * The same list is returned, changed in place, in the order given by sort.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 根据流程实例id，获取该流程实例的所有参与设置评论（含委托信息展示），按时间升序/降序
 * 
 */
public class GetParticipantSettingCommentsByProcInstId implements Command<List<CommentEntity>>, Serializable{


	private static final long serialVersionUID = 1L;

	/**
	 * 流程实例id 
	 */
	protected Long procInstId;
	
	/**
	 * 所要查询的数据库字段 
	 */
	protected String fields = "id,type,userId,taskId,processInstanceId,activityId,message,resultNumber,resultName,time,assignee,decisionType,groupId,backToBack,usernameformatter,ownerid,assignorname";
	/**
	 * 排序规则 
	 */
	protected String sort = "id asc";
	
	
	
	/**
	 * 构造方法 
	 * 
	 * @param procInstId 流程实例id
	 */
	public GetParticipantSettingCommentsByProcInstId(Long procInstId, String fields, String sort) {
		// Empty fields or sort arguments keep the defaults. A null procInstId is rejected with
		// WFIllegalArgumentException before any query runs.
		this.procInstId = procInstId;
		if(WfUtils.isNotEmpty(fields)) {
			this.fields = fields;
		}
		if(WfUtils.isNotEmpty(sort)) {
			this.sort = sort;
		}
		if(procInstId == null) {
			throw new WFIllegalArgumentException("procInstId is null");
		}
	}
	
	@Override
	public List<CommentEntity> execute(CommandContext commandContext) {

		QFilter[] filters = {
				new QFilter("processInstanceId", "=", procInstId),
				new QFilter("type", "=", "comment") };
		// Only records of type comment for this instance are read, ordered by sort.
		List<CommentEntity> commentEntityList = commandContext.getCommentEntityManager().findApprovalRecordByAuth(filters, sort, true);
		// 获取流程引擎 考虑父子流程和动态流程 流程定义不同
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(procInstId);
		Process process = bpmnModel.getMainProcess();
		Map<CommentEntity, FlowElement> commentEleMap = new HashMap<>(commentEntityList.size());
		List<Long> taskIds = new ArrayList<Long>(commentEntityList.size());
		for (CommentEntity commentEntity : commentEntityList) {
			FlowElement element = process.getFlowElement(commentEntity.getActivityId());
			// Comments on any other node type stay out of the map and are returned unchanged.
			if(element instanceof UserTask) {
				commentEleMap.put(commentEntity, element);
				Long taskId = commentEntity.getTaskId();
				taskIds.add(taskId);	
			}
		}
		List<HistoricIdentityLinkEntity> hiParticipants = commandContext.getHistoricIdentityLinkEntityManager().findParticipantsByTaskIds(procInstId, taskIds);
		for (CommentEntity commentEntity : commentEntityList) {
			if (commentEleMap.get(commentEntity) == null) {// 过滤非用户任务节点
				continue;
			}
			//对part表中数据列赋值
			FlowElement element = commentEleMap.get(commentEntity);
			Long ownerId = commentEntity.getOwnerId();
			ILocaleString assignee = commentEntity.getUserNameFormatter();
			// assignee starts as the comment's own formatter. The assignor name is derived from
			// the comment's assignor name together with the formatter of the matching participant
			// row.
			ILocaleString userNameFormatter = getUserNameFormatter(commentEntity, hiParticipants);
			ILocaleString assignorName = ParticipantHelper.getUserName(commentEntity.getAssignorName(), userNameFormatter);// 委托转办显示移交人信息
			// 动态候选人返回移交人信息和被移交人信息；无配置候选人则返回委托转办融合信息
			String displayInfo = null;
			UserTask userTask = (UserTask) element;
			if(userTask.getParticipant() != null) {
			    displayInfo = userTask.getParticipant().getDisplayInfo();
			}
			// When the display setting is off and the node has no display info, the comment's raw
			// assignor name and task assignee are used instead.
			if (!isDisplaySetting() && WfUtils.isEmpty(displayInfo)) {
				assignorName = commentEntity.getAssignorName();
				assignee = commentEntity.getTaskAssignee();
			}		
			// Comments lacking an owner, an assignor name or an assignee keep their original
			// formatter.
			if(WfUtils.isEmpty(ownerId)||WfUtils.isEmpty(assignorName)||WfUtils.isEmpty(assignee)) 
			{
				continue;
			}
			
			// The two names are merged in replace mode and stored back as a plain LocaleString.
			String delegateAssigneeName = TaskDelegateUtil.getDelegateAssigneeName(assignorName.toString(),
				assignee.toString(), "replace");
			// 设值把委托转办显示内容转为可识别内容
			commentEntity.setUserNameFormatter(new LocaleString(delegateAssigneeName));
		}
		return commentEntityList;
	}
	
	/**
	 * Cached display-setting value; null means it has not yet been read for this command instance.
	 */
	private Boolean isDisplaySetting = null;
	
	/**
	 * Reads the configuration once per command and reuses it for every comment.
	 */
	protected boolean isDisplaySetting() {
		if (isDisplaySetting == null) {
			isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		}
		return (boolean) isDisplaySetting;
	}
	
	/**
	 * 获取多语
	 */
	private ILocaleString getUserNameFormatter(CommentEntity commentEntity,
			List<HistoricIdentityLinkEntity> hiParticipants) {
		// Returns the formatter of the first participant row that has the comment's task id and
		// the owner as user. With no match, or with a null task id or owner, it returns an empty
		// LocaleString.
		ILocaleString userNameFormatter = new LocaleString();
		Long taskId = commentEntity.getTaskId();
		Long ownerId = commentEntity.getOwnerId();
		if (WfUtils.isNotEmptyForCollection(hiParticipants)) {
			for (HistoricIdentityLinkEntity entity : hiParticipants) {
				if (taskId != null && ownerId != null && taskId.equals(entity.getTaskId())
						&& ownerId.equals(entity.getUserId())) {
					// 获取到评论前后移交人的信息
					userNameFormatter = entity.getUserNameFormatter();
					break;
				}
			}
		}
		return userNameFormatter;
	}

}
