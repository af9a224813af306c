/*
 * Cleans up coordinate-type participation after a task is transferred, as one engine command.
 * execute collects coordinate users on the task and deletes their identity links, open historic
 * links, to-do messages and rule-task relations. When the task has a parent and a transferer is
 * given, it runs the same deletes on the parent task for the transferers' coordinate links with
 * owner id 1. For administrator transfers it then deletes the task's remaining coordinate
 * comments, historic links and the transferers' rule relations. The delete helpers read the shared
 * taskId field, which execute briefly points at the parent id.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 任务转办后，协同处理
 *
 */
public class TaskTransferDealWithCoordinateCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 任务ID
	 */
	private Long taskId;

	/**
	 * 是否是管理员
	 */
	private Boolean isAdministrator=Boolean.FALSE;

	/**
	 * 转办人userId
	 */
	private String transfererId;

	// 用户ID
	private static final String USERID = "userid";
	// 所有者ID
	private static final String OWNERID = "ownerid";
	// 任务ID
	private static final String TASKIDSTR = "taskid";

	/**
	 * isAdministrator is stored as given and unboxed in execute; the two-argument constructor
	 * below keeps the FALSE default, so the administrator steps are skipped.
	 */
	public TaskTransferDealWithCoordinateCmd(Long taskId, String transfererId, Boolean isAdministrator) {
		this.taskId = taskId;
		this.transfererId = transfererId;
		this.isAdministrator = isAdministrator;
	}

	public TaskTransferDealWithCoordinateCmd(Long taskId, String transfererId) {
		this.taskId = taskId;
		this.transfererId = transfererId;
	}

	/**
	 * 1、未处理的协同参与人
	 * 2、删除协同参与人的协同消息
	 * 3、删除协同参与人的协同任务关联关系表
	 * 4、管理员操作：删除已处理的协同参与人的追踪记录
	 * 5、管理员操作：删除协同参与人与协同任务关联关系
	 *
	 * 若存在父任务，则删除父任务中转办人的协同信息
	 *
	 */
	@Override
	public Void execute(CommandContext commandContext) {
		//获取未处理的协同参与人
		List<Long> userIds = getUndealCoordinateParticipants(commandContext);
		// An empty list skips the deletes, so no "in" filter is built from an empty list.
		if (!userIds.isEmpty()) {
			//删除协同相关数据，待办等
			deleteCoordinateInfo(commandContext, userIds);
		}
		TaskEntity taskInfo = commandContext.getTaskEntityManager().findById(taskId);
		// The parent branch needs both a parent task id and a non-empty transferer string. The
		// string is a comma-separated list of numeric user ids: "101,102" becomes [101, 102]. Any
		// part that is not a valid long makes Long.valueOf throw NumberFormatException, which
		// aborts the command.
		if(WfUtils.isNotEmpty(taskInfo.getParentTaskId()) && WfUtils.isNotEmpty(transfererId)){
			String[] toDoUserIds = transfererId.split(",");
			List<Long> toDoUserId = new ArrayList<>(toDoUserIds.length);
			for (String s : toDoUserIds) {
				toDoUserId.add(Long.valueOf(s));
			}
			QFilter q1 = new QFilter(USERID, "in", toDoUserId);
			QFilter q2 = new QFilter("type", "=", "coordinate");
			// Only parent-task coordinate links with owner id 1 are matched here, whereas
			// deleteDealCoordinateRecords later targets owner ids other than 1.
			QFilter q5 = new QFilter(OWNERID, "=", 1);
			QFilter q6 = new QFilter(TASKIDSTR, "=", taskInfo.getParentTaskId());
			List<IdentityLinkEntity> identityLinkEntities = commandContext.getIdentityLinkEntityManager().findByQueryFilters(new QFilter[]{q1, q2, q5, q6});
			if(CollectionUtil.isNotEmpty(identityLinkEntities)){
				List<Long> userId=new ArrayList<>();
				for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
					// Several links can share a user, so users are de-duplicated before the
					// deletes.
					if(!userId.contains(identityLinkEntity.getUserId()))
					userId.add(identityLinkEntity.getUserId());
				}
				// taskId points at the parent task only for these deletes and is restored afterwards,
				// so the administrator steps below work on the transferred task.
				Long transferTaskId = this.taskId;
				this.taskId=taskInfo.getParentTaskId();
				deleteCoordinateInfo(commandContext, userId);
				this.taskId = transferTaskId;
			}
		}
		//管理员转办：追踪记录处理，已处理的协同参与人
		if (isAdministrator) {
			// 删除协同参与人评论
			deleteDealCoordinateRecords(commandContext);
			// 删除任务参与人和规则运行任务之间的关联记录
			deleteParticiCoorTaskRelation(commandContext);
		}
		return null;
	}

	/**
	 * 删除任务参与人和规则运行任务之间的关联记录
	 * @param commandContext
	 */
	private void deleteParticiCoorTaskRelation(CommandContext commandContext) {
		List<Long> transferers = new ArrayList<>();
		// The commons-lang split returns null for a null string and drops empty tokens, so a null
		// transfererId gives an empty list and "101,,102" gives [101, 102].
		String[] split = StringUtils.split(transfererId, ",");
		if(split!=null&&split.length>0){
			for (int i = 0; i < split.length; i++) {
				transferers.add(Long.valueOf(split[i]));
			}
		}
		// Uses the current taskId, which is the transferred task's id.
		deleteRuleTaskRelation(commandContext,transferers, taskId);
	}

	/**
	 * 删除协同相关数据，待办等
	 *
	 * @param commandContext
	 * @param userIds
	 */
	private void deleteCoordinateInfo(CommandContext commandContext, List<Long> userIds) {
		// All three deletes use the current taskId, which holds the parent task's id when called
		// from the parent branch of execute.
		deleteUndealCoordinateParticipant(commandContext, userIds, taskId);
		deleteCoordinateMessage(commandContext, userIds, taskId);
		deleteRuleTaskRelation(commandContext, userIds, taskId);
	}

	//删除协同参与人评论
	private void deleteDealCoordinateRecords(CommandContext commandContext) {
		QFilter q1 = new QFilter(TASKIDSTR, "=", taskId);
		QFilter q2 = new QFilter("type", "=", "coordinate");
		// Comments and historic links are removed with the same filter: coordinate entries on this
		// task whose owner id is not 1.
		QFilter q5 = new QFilter(OWNERID, "!=", 1);
		commandContext.getCommentEntityManager().deleteByFilters(new QFilter[]{q1, q2, q5});
		commandContext.getHistoricIdentityLinkEntityManager().deleteByFilters(new QFilter[]{q1, q2, q5});
	}

	//删除待办消息
	private void deleteCoordinateMessage(CommandContext commandContext, List<Long> userIds, Long taskId) {
		commandContext.getMessageService().deleteToDo(taskId, userIds, false, true);
	}

	//删除任务参与人和规则运行任务之间的关联记录
	private void deleteRuleTaskRelation(CommandContext commandContext, List<Long> userIds, Long taskId) {
		QFilter q1 = new QFilter(TASKIDSTR, "=", taskId);
		QFilter q2 = new QFilter("ruletype", "=", "coordinate");
		QFilter q3 = new QFilter(USERID, "in", userIds);
		commandContext.getRuleTaskRelationEntityManager().deleteByFilters(new QFilter[]{q1, q2, q3});
	}

	//删除未处理的协同参与人
	private void deleteUndealCoordinateParticipant(CommandContext commandContext, List<Long> userIds, Long taskId) {
		QFilter q1 = new QFilter(TASKIDSTR, "=", taskId);
		QFilter q2 = new QFilter("type", "=", "coordinate");
		QFilter q4 = new QFilter(USERID, "in", userIds);
		commandContext.getIdentityLinkEntityManager().deleteByFilters(new QFilter[]{q1, q2, q4});
		// Runtime links are removed whatever their state, but historic links only where endtime is
		// null, so historic records that already have an end time remain.
		QFilter q3 = new QFilter("endtime", "is null", true);
		commandContext.getHistoricIdentityLinkEntityManager().deleteByFilters(new QFilter[]{q1, q2, q3, q4});
	}

	//获取未处理的协同参与人
	private List<Long> getUndealCoordinateParticipants(CommandContext commandContext) {
		List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager()
				.findIdentityLinksByTaskId(taskId);
		List<Long> userIds = new ArrayList<>(identityLinks.size());
		if (CollectionUtil.isNotEmpty(identityLinks)) {
			for (IdentityLinkEntity identityLink : identityLinks) {
				// A link qualifies when it is of type coordinate and its user is not yet
				// collected. It must also either have a user id whose text is one of the
				// comma-separated transferer ids, or an owner id that differs from
				// WfConstanst.ADMIN. With transfererId "101": user 101 owned by ADMIN qualifies,
				// user 103 owned by ADMIN does not, and user 104 with another owner does.
				if ("coordinate".equals(identityLink.getType())&&!userIds.contains(identityLink.getUserId())
						&& ((transfererId != null && Arrays.asList(StringUtils.split(transfererId, ",")).contains(identityLink.getUserId().toString()))
								|| !WfConstanst.ADMIN.equals(identityLink.getOwnerId()))) {
					userIds.add(identityLink.getUserId());
				}
			}
		}
		return userIds;
	}
}
