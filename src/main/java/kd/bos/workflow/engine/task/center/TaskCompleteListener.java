/*
 * When a task ends, this listener removes the to-do items it leaves behind and records a
 * completion indicator. notify accepts only a TaskEntity with an id and then runs three steps in
 * order: deleteTaskToDo, deleteCooperateData and collectDevopsData. deleteTaskToDo removes the
 * to-dos of the task's other candidates. When the task sits under a parent task, it either marks
 * the sibling tasks as force-rejected through changeUndealTaskToDeal or removes their to-dos.
 * deleteCooperateData clears open "coordinate" links and their to-dos. Every step takes the
 * command context from Context.getCommandContext(), so notify must run inside an engine command.
 */
package kd.bos.workflow.engine.task.center;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageService;

/**
 * Implements both the task listener and the event listener contracts, but only the task-listener
 * path through notify does any work.
 */
public class TaskCompleteListener implements TaskListener, ActivitiEventListener {
	private Log logger = LogFactory.getLog(this.getClass());

	private static final long serialVersionUID = 1252361324507445939L;

	public TaskCompleteListener() {
	}

	@Override
	public void notify(AgentTask entity) {
		// Entities that are not a TaskEntity are ignored without logging.
		if (entity instanceof TaskEntity) {
			TaskEntity task = (TaskEntity) entity;
			// A task without an id logs its bill number and node key, then returns before any
			// to-do, link or indicator work.
			if (WfUtils.isEmpty(task.getId())) {
				logger.debug(String.format("[%s]在节点[%s]创建的任务为空", task.getBillNo(), task.getTaskDefinitionKey()));
				return;
			}
			// Reads deleteReason as a transient local variable, while collectDevopsData reads it
			// through getVariable, so the two lookups are separate.
			String deleteReason = (String) task.getTransientVariableLocal("deleteReason");
			// 是否只移除任务对应的执行对象
			boolean onlyRemoveSignleExecution = WfUtils.isNotEmpty(deleteReason)
					&& DeleteReason.YUNZHIJIATASK_REMOVEINSTANCE.equalsIgnoreCase(deleteReason);

			// When onlyRemoveSignleExecution is true, deleteTaskToDo skips the parent-task lookup
			// and works only from this task's own identity links.
			this.deleteTaskToDo(task, onlyRemoveSignleExecution);
			this.deleteCooperateData(task);

			this.collectDevopsData(task);
		}
	}

	/**
	 * No indicator is sent when the execution type is a jump (case ignored) or the reason equals
	 * TASK_SKIP. FIRST_USERTASK_SKIP, BYAUTO (matched case-sensitively) or BYEXPIREAUTO (case
	 * ignored) count as "autoApproval", and anything else counts as "manualApproval". Example:
	 * execution type BYEXPIREAUTO with no delete reason gives autoApproval.
	 */
	private void collectDevopsData(TaskEntity task) {
		Object deleteReason = task.getVariable("deleteReason");
		String executionType = task.getExecutionType();
		String type;

		if (HistoryConstants.EXECUTION_TYPE_JUMP.equalsIgnoreCase(executionType) || DeleteReason.TASK_SKIP.equals(deleteReason)) {
			return;
		}

		if (DeleteReason.FIRST_USERTASK_SKIP.equals(deleteReason) || HistoryConstants.EXECUTION_TYPE_BYAUTO.equals(executionType)
				|| HistoryConstants.EXECUTION_TYPE_BYEXPIREAUTO.equalsIgnoreCase(executionType)) {
			type = "autoApproval";
		} else {
			type = "manualApproval";
		}
		// Sends one "taskComplete" indicator per completed task, carrying the chosen approval
		// type.
		WorkflowDevopsService.create().exceutionDataCollection(new IndicatorInfo("taskComplete", type));
	}

	/**
	 * Finds historic "coordinate" identity links that are not deleted and have no end time, then,
	 * for their users, deletes to-dos, runtime links, historic links and coordinate rule-task
	 * relations.
	 */
	private void deleteCooperateData(TaskEntity task) {

		CommandContext commandContext = Context.getCommandContext();

		Long taskId = task.getId();
		Long parentTaskId = task.getParentTaskId();

		QFilter taskFilter = new QFilter("taskid", "=", taskId);
		QFilter typeFilter = new QFilter("type", "=", "coordinate");
		QFilter[] qFilters = { taskFilter, typeFilter };
		// For the YunzhijiaTask category, the task condition becomes "taskid = this task OR taskid
		// = parent", so links on the parent task are collected as well.
		if ("YunzhijiaTask".equals(task.getCategory())) {
			QFilter partenTaskFilter = new QFilter("taskid", "=", parentTaskId);
			qFilters = new QFilter[] { taskFilter.or(partenTaskFilter), typeFilter };
		}

		List<HistoricIdentityLinkEntity> historicIdentityLinkEntities = commandContext
				.getHistoricIdentityLinkEntityManager().findByQueryFilters(qFilters);

		// An empty or null result leaves everything untouched.
		if (CollectionUtil.isNotEmpty(historicIdentityLinkEntities)) {

			List<Long> userIds = new ArrayList<>();
			// userIds keeps every active user, duplicates included, and userIdsByTaskId groups the
			// same users by the link's task id. Example: links (task 10, user 1) and (task 9, user
			// 2) give userIds [1, 2] and the map {10: [1], 9: [2]}.
			Map<Long, List<Long>> userIdsByTaskId = new HashMap<Long, List<Long>>(5);

			for (HistoricIdentityLinkEntity entity : historicIdentityLinkEntities) {
				if (entity.isDeleted()) {
					continue;
				}
				// A link that already has an end time is closed and is skipped.
				if (!WfUtils.isEmptyString(entity.getEndTime())) {
					continue;
				}
				Long userId = entity.getUserId();
				userIds.add(userId);

				Long tId = entity.getTaskId();
				if (userIdsByTaskId.get(tId) == null) {
					List<Long> userIdList = new ArrayList<Long>();
					userIdList.add(userId);
					userIdsByTaskId.put(tId, userIdList);
				} else {
					userIdsByTaskId.get(tId).add(userId);
				}
			}

			// 处理待办，不能去掉此判断，userIdsByTaskId的数据与userIds的数据必须有相辅相成的关系，不是大于和小于的关系
			if (userIds.isEmpty() || userIdsByTaskId.isEmpty()) {
				return;
			}
			// 处理待办
			if (userIdsByTaskId.get(taskId) != null && !userIdsByTaskId.get(taskId).isEmpty()) {
				// Removes to-dos only for coordinate users whose link is on this task id.
				commandContext.getMessageService().deleteToDo(taskId, userIdsByTaskId.get(taskId));
			}

			// 处理云之家任务待办
			if ("YunzhijiaTask".equals(task.getCategory()) && WfUtils.isNotEmpty(parentTaskId)
					&& userIdsByTaskId.get(parentTaskId) != null && !userIdsByTaskId.get(parentTaskId).isEmpty()) {
				// Removes the parent task's to-dos for the users linked to the parent, only in the
				// YunzhijiaTask category.
				commandContext.getMessageService().deleteToDo(parentTaskId, userIdsByTaskId.get(parentTaskId));
			}

			// 删除运行时
			QFilter userFilter = new QFilter("userid", "in", userIds);
			// The runtime, historic and rule-relation deletes below use taskFilter alone, so links
			// held on the parent task are not deleted here, even though userIds may include their
			// users.
			IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
			List<IdentityLinkEntity> findByQueryFilters = identityLinkEntityManager
					.findByQueryFilters(new QFilter[] { taskFilter, typeFilter, userFilter });
			// Runtime links are loaded first and then deleted one at a time through the manager.
			for (IdentityLinkEntity identityLinkEntity : findByQueryFilters) {
				identityLinkEntityManager.delete(identityLinkEntity);
			}

			// 删除历史
			commandContext.getHistoricIdentityLinkEntityManager()
					.deleteByFilters(new QFilter[] { taskFilter, typeFilter, userFilter });

			// 删除审批记录
			userFilter = new QFilter("userid", "in", userIds);
			// Rule-task relations mark the coordinate kind in the "ruletype" column rather than in
			// "type".
			QFilter ruleTypeFilter = new QFilter("ruletype", "=", "coordinate");
			commandContext.getRuleTaskRelationEntityManager()
					.deleteByFilters(new QFilter[] { taskFilter, ruleTypeFilter, userFilter });
		}

	}

	/**
	 * Chooses whose to-dos to remove. An auto-passed task returns at once unless its category is
	 * YunzhijiaTask. If a parent task id is found, the parent branch handles sibling tasks;
	 * otherwise the current task's runtime identity links are used.
	 */
	private void deleteTaskToDo(TaskEntity task, boolean onlyRemoveSignleExecution) {

		// 任务自动通过时（云之家任务除外）不处理待办
		if (HistoryConstants.EXECUTION_TYPE_BYAUTO.equalsIgnoreCase(task.getExecutionType())
				&& !"YunzhijiaTask".equals(task.getCategory())) {
			return;
		}

		// ups is a reusable buffer of user ids; the parent branch clears it after each deleteToDo
		// call so users do not carry over to the next link.
		List<Long> ups = new ArrayList<>();
		HistoricTaskInstanceEntityManager manager = Context.getCommandContext()
				.getHistoricTaskInstanceEntityManager();

		// 逻辑待办按任务待办处理
		Long parentTaskId = null;
		if (!onlyRemoveSignleExecution) {
			// The parent id is taken from the historic copy of the task, and a missing historic
			// record leaves parentTaskId null.
			HistoricTaskInstanceEntity taskEntity = manager.findById(task.getId());
			if (taskEntity != null) {
				parentTaskId = taskEntity.getParentTaskId();
				if (WfUtils.isEmpty(parentTaskId)) {
					// 多实例审批未完成的执行的父任务可能为null，判断一下是多实例的子任务，设置一下。
					long count = manager.countByFilter("id",
							new QFilter[] { new QFilter("parenttaskid", "=", task.getId()) }, false);
					// A positive count means other historic tasks name this task as their parent,
					// so it acts as its own parent. Example: task 100 has no parent, but tasks 101
					// and 102 have parenttaskid 100, so parentTaskId becomes 100.
					if (count > 0) {
						parentTaskId = task.getId();
					}

				}
			}

		}

		if (WfUtils.isNotEmpty(parentTaskId)) {
			
			// auditType is read from the task's local variables.
			String status = (String) task.getVariableLocal("auditType");
			logger.debug(String.format("TaskCompleteListener:taskId:%s,parentTaskId:%s", task.getId(), parentTaskId));
			// 未处理任务到已处理
			if (WfConfigurationUtil.getKeepUndealTask() && "forceReject".equals(status)) {
				// Only the "forceReject" audit type with the keep-undeal-task setting switched on
				// takes this path; any other case removes the to-dos of the sibling links instead.
				changeUndealTaskToDeal(parentTaskId, task);
			} else {
				// 会签1、将驳回后的其它会签任务颜色变成已处理
				List<HistoricIdentityLinkEntity> lentitys = Context.getCommandContext()
						.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByParentTaskId(parentTaskId);
				// For each historic link under the parent, t is that link's historic task. When t
				// is null, the to-dos of the user and the owner are removed. Otherwise coordinate
				// links and the assignee of t are skipped, and the owner is added only when the
				// link has no delegate.
				HistoricTaskInstanceEntity t = null;
				for (HistoricIdentityLinkEntity l : lentitys) {
					t = manager.findById(l.getTaskId());
					if (t == null) {
						// A user id must be non-null, non-empty and not -1 before any to-do is
						// removed.
						if (l.getUserId() != null && WfUtils.isNotEmpty(l.getUserId()) && -1 != l.getUserId()) {

							ups.add(l.getUserId());
							if (l.getOwnerId() != null && WfUtils.isNotEmpty(l.getOwnerId()) && -1 != l.getOwnerId()) {
								ups.add(l.getOwnerId());
							}
							// 同委托人、代理人的待办处理，并记录待办已处理
							Context.getCommandContext().getMessageService().deleteToDo(l.getTaskId(), ups, false);
							// Clearing here makes each deleteToDo call cover exactly one link's
							// user and, where applicable, its owner.
							ups.clear();
						}
					} else {
						if (!"coordinate".equals(l.getType())) {
							if (l.getUserId() != null && !l.getUserId().equals(t.getAssigneeId())) {
								if (l.getUserId() != null && WfUtils.isNotEmpty(l.getUserId())
										&& -1 != l.getUserId()) {

									ups.add(l.getUserId());
									if (l.getOwnerId() != null && WfUtils.isNotEmpty(l.getOwnerId())
											&& -1 != l.getOwnerId()) {
										// For a delegated link, only the user's to-do is removed;
										// the owner's to-do is left in place.
										if (WfUtils.isEmpty(l.getDelegateId()))
											ups.add(l.getOwnerId());
									}

									Context.getCommandContext().getMessageService().deleteToDo(l.getTaskId(), ups,
											false);
									ups.clear();
								}
							}
						}
					}
				}
			}
		} else {
			// The non-parent branch skips coordinate links, the assignee and links that are not
			// displayed. A link without a delegate adds its user if the id is valid. A delegated
			// link adds its user when there is no assignee or when the assignee is not the link's
			// owner. Example: user 5 with owner 7 and assignee 7 is skipped, but with assignee 8
			// user 5 is added.
			List<IdentityLinkEntity> users = task.getIdentityLinks();
			if (users != null && users.size() > 0) {
				for (IdentityLinkEntity user : users) {
					if (!"coordinate".equals(user.getType())) {
						if (user.getUserId() != null && !user.getUserId().equals(task.getAssigneeId())) {
							if (user.isDisplay()) {
								if (WfUtils.isEmpty(user.getDelegateId())) {
									if (user.getUserId() != null && WfUtils.isNotEmpty(user.getUserId()) && -1 != user.getUserId()) {
										ups.add(user.getUserId());
									}
								} else {
									if (task.getAssigneeId() == null) {
										ups.add(user.getUserId());
									} else {
										if (!task.getAssigneeId().equals(user.getOwnerId())) {
											ups.add(user.getUserId());
										}
									}
								}
							}
						}
					}
				}
			}

			// All collected users are removed in a single deleteToDo call for the current task.
			if (ups.size() > 0) {
				logger.debug(String.format("TaskCompleteListener_任务[%s]被[%s]，删除[%s]的待办", task.getId(),
						task.getAssigneeId(), ups.toString()));
				Context.getCommandContext().getProcessEngineConfiguration().getMessageService().deleteToDo(task.getId(),
						ups, false);
			}
		}
	}

	/**
	 * For each runtime link under the parent whose user is set, is not -1, is not the assignee and
	 * whose type is not coordinate, this method does four things. It closes the delegated historic
	 * link, inserts a "forceReject" comment, marks the historic task as forceReject and records
	 * the to-do as dealt with.
	 */
	private void changeUndealTaskToDeal(Long parentTaskId, TaskEntity task) {
		CommandContext commandContext = Context.getCommandContext();
		List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager()
				.findIdentityLinksByParentTaskId(parentTaskId);
		if (CollectionUtil.isNotEmpty(identityLinks)) {
			// The RuntimeException is never thrown; it only supplies a stack trace that logs the
			// call path.
			logger.debug(String.format("changeUndealTaskToDeal:taskId:%s,identityLinks size:%s,stackTrace:%s",
					task.getId(), identityLinks.size(), WfUtils.getExceptionStacktrace(new RuntimeException())));
			MessageService messageService = commandContext.getProcessEngineConfiguration().getMessageService();
			CommentEntityManager entityManager = commandContext.getCommentEntityManager();
			HistoricTaskInstanceEntityManager hiTaskInstanceEntityManager = commandContext
					.getHistoricTaskInstanceEntityManager();
			for (IdentityLinkEntity identityLink : identityLinks) {
				Long userId = identityLink.getUserId();
				// Links without a user id are skipped before userId is unboxed.
				if (userId != null && userId != -1 && !userId.equals(task.getAssigneeId())) {
					if (!"coordinate".equals(identityLink.getType())) {
						// Only a link with a positive owner id and a positive delegate id gets an
						// end time, set on the historic link that has the same id.
						if (identityLink.getOwnerId() != null && identityLink.getOwnerId() > 0
								&& identityLink.getDelegateId() != null && identityLink.getDelegateId() > 0) {
							HistoricIdentityLinkEntity hiIdentityLinkEntity = commandContext
									.getHistoricIdentityLinkEntityManager().findById(identityLink.getId());
							hiIdentityLinkEntity.setEndTime(WfUtils.now());
						}

						Long taskId = identityLink.getTaskId();
						// The comment takes the user, task id and process instance from the link,
						// and the node, bill and end type from the completing task.
						CommentEntity entity = entityManager.create();
						// The redundancy fields are filled before the explicit setters below run.
						TaskHelper.updateHiCommentRedundancyFieldFromOtherTable(commandContext, task, entity);
						entity.setType("forceReject");
						entity.setResultNumber("forceReject");// 待审批意见中显示审批结果
						entity.setDecisionType("forceReject");
						entity.setExecutionType("forceReject");// 已审批意见中显示审批结果
						entity.setHandleState("forceReject");// 待审批意见中字体自动显示
						// 处理时间
						entity.setTime(WfUtils.now());
						entity.setUserId(userId);
						entity.setTaskId(taskId);
						entity.setEndType(task.getEndType());
						entity.setActivityId(task.getTaskDefinitionKey());
						entity.setActivityName(task.getName());
						entity.setProcessInstanceId(identityLink.getProcessInstanceId());
						// The group id is the parent task id passed in, which is never null here.
						entity.setGroupId(parentTaskId.toString());
						entity.setBusinessKey(task.getBusinessKey());
						entity.setBillNo(task.getBillNo());
						entity.setEntityNumber(task.getEntityNumber());
						// The step is counted from the completing task's process instance, not
						// from the link's.
						entity.setStep(commandContext.getCommentEntityManager().calculateStep(task.getProcessInstanceId()));
						// The terminal way comes from the client of the current request.
						entity.setTerminalWay(RequestContext.get().getClient());
						entity.setProcessType(task.getProcessType());
						entityManager.insert(entity);

						HistoricTaskInstanceEntity taskInfo = hiTaskInstanceEntityManager.findById(taskId);
						// The handle state is set on the historic task before dealToDo receives
						// that task, so the to-do is shown as force-rejected.
						taskInfo.setHandleState("forceReject");// 待办字体变色

						messageService.dealToDo(taskInfo, userId, false);
						logger.debug(String.format("KeepUndealTask:userId:%s,taskId:%s", userId, taskId));
					}
				}
			}
		}
	}

	@Override
	public boolean isFailOnException() {
		// Always returns false.
		return false;
	}

	/**
	 * Events are ignored; all work happens in notify.
	 */
	@Override
	public void onEvent(ActivitiEvent event) {

	}

}
