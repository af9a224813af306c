/*
 * Exposes workflow task operations as open API endpoints: withdrawing a transfer or an approval,
 * requesting, replying to and withdrawing coordination, circulating tasks singly or in batches,
 * sending reminders and reading approval records. Each endpoint follows the same path: it checks
 * that the required parameters are present and otherwise returns PARAMS_CHECK_ERROR. Unless the
 * caller holds the "api_v2" task handler permission, it then requires the current user to be
 * related to the task and to be the same user as the id passed in. After that it confirms the task
 * or process exists and delegates the work to the shared WorkflowService or one of its task or
 * history services. KDException codes from the engine are translated into TaskErrorCodeEnum
 * failures.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.modle.TaskCirculateRequestParams;
import kd.bos.workflow.api.modle.TaskCoordinateRequestParams;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.apache.commons.collections.CollectionUtils;

/**
 * 任务相关操作
 * 
 */
@ApiController(value = "wf", desc = "任务操作")
@ApiMapping("/")
public class TaskController implements Serializable {

	/**
	 * Per-instance logger; the catch blocks use it to record the full stack trace at warn level
	 * before returning a failure code.
	 */
	private Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Shared WorkflowService looked up once per class. Some methods fetch the same
	 * "WorkflowService" again into a local variable that shadows this field.
	 */
	private static WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
	/**
	 * 任务撤回转交操作
	 * 
	 * @param taskId
	 * @param ownerId 操作人员
	 * @return
	 */
	@ApiPostMapping(value = "/withdrawTransferTask", desc = "任务撤回转交")
	public CustomApiResult<String> withdrawTransferTask(@ApiParam(value = "taskId", required = true) Long taskId,
			@ApiParam(value = "ownerId", required = true) Long ownerId) {
		// Both ids must be non-empty; otherwise control falls to the else branch and returns
		// PARAMS_CHECK_ERROR without touching the engine.
		if (!WfUtils.isEmpty(taskId) && !WfUtils.isEmpty(ownerId)) {
			try {
				TaskService taskService = workflowService.getTaskService();
				/**API权限--任务撤回转交论证 */
				if (!WfPermUtils.hasTaskHandlerPerm("api_v2")) {
					// Without the handler permission, the caller must be the one who transferred
					// this task. They must also pass their own id as ownerId, so a caller cannot
					// withdraw a transfer on someone else's behalf.
					boolean isExist = WfPermUtils.isTaskTransfer(taskId, RequestContext.get().getCurrUserId());
					if (!isExist) {
						// 1.是否当前任务的转交人（向后找即可，不需要判断当前任务状态）
						return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(),
								TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
					}else {
						/**判断当前人是不是自己*/
						if(RequestContext.get().getCurrUserId() != ownerId){
							//2.传入的参数中的当前人是否就是自己
							return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TRANSFER_IS_NOT_ME.getCode(),
									TaskErrorCodeEnum.WITHDRAW_TRANSFER_IS_NOT_ME.getDesc());
						}
					}
				} 
				// Existence is checked only after the permission checks, so a caller without
				// rights gets USER_DONT_HAVE_PERMISSION even for an unknown taskId.
				TaskEntity taskEntity = taskService.createTaskQuery().addFilter("id", taskId).singleResult();
		        if (taskEntity == null) {
		        	// 3.传入的taskId是否存在任务
		        	return CustomApiResult.fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(),
		        			TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
		        }
				// The engine reports its outcome as a map keyed by result code. Any key other than
				// "success" is treated as an error code, with its value as the message. For
				// example, {"success": ...} falls through to the success reply, while a map
				// holding a single error key returns that key as the failure code. An empty map
				// also counts as success.
				Map<String, Object> result = workflowService.withdrawTransferTask(taskId,ownerId);
				// 任一非success的结果即返回失败
				for (Map.Entry<String, Object> map : result.entrySet()) {
					if(!"success".equals(map.getKey())) {
						return CustomApiResult.fail(map.getKey(),map.getValue().toString());
					}
				}
				
				return CustomApiResult.success(ResManager.loadKDString("转交任务已撤回。", "TaskController_1", "bos-wf-engine"));
				
			} catch (KDException e) {
				// Any KDException from the query or the withdrawal is collapsed into the generic
				// WITHDRAW_TRANSFER_TASK_FAILE code; the original message is only logged.
				logger.warn(WfUtils.getExceptionStacktrace(e));
				return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TRANSFER_TASK_FAILE.getCode(),
						TaskErrorCodeEnum.WITHDRAW_TRANSFER_TASK_FAILE.getDesc());
			}

		} else {

			return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}

	}
	/**
	 * 根据历史任务ID，撤回任务
	 * 
	 * @param historicTaskId
	 * @param userId
	 * @return
	 */
	@ApiPostMapping("/withdrawTaskByTaskId")
	public CustomApiResult<String> withdrawTaskByTaskId(@ApiParam(value = "historicTaskId", required = true) Long historicTaskId,
			@ApiParam(value = "userId", required = true) Long userId) {
		// Both the historic task id and the user id are required; a missing one returns
		// PARAMS_CHECK_ERROR at the bottom of the method.
		if (!WfUtils.isEmpty(historicTaskId)&& !WfUtils.isEmpty(userId)) {
			try{
				/**API权限--任务撤回论证 */
				if (!WfPermUtils.hasTaskHandlerPerm("api_v2")) {
					// Without the handler permission, the caller must appear as an assignee of the
					// historic task and must pass their own id as userId.
					boolean isExist = WfPermUtils.isTaskAssignee(historicTaskId,RequestContext.get().getCurrUserId());
					if(!isExist){
						//1.需要判断当前用户是否存在历史人员中
						return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(),
								TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
					}else {
						if(RequestContext.get().getCurrUserId() != userId){
							//2.传入的参数中的当前人是否就是自己
							return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TASK_BY_TASKID_IS_NOT_ME.getCode(),
									TaskErrorCodeEnum.WITHDRAW_TASK_BY_TASKID_IS_NOT_ME.getDesc());
						}
					}
				}
				// The id names a historic task instance, so it is resolved through the history
				// service rather than the live task query.
				HistoryService taskService = workflowService.getHistoryService();
				HistoricTaskInstanceEntity taskEntity = taskService.createHistoricTaskInstanceQuery()
						.addFilter("id", historicTaskId).singleResult();
				if (taskEntity == null) {
					// 3.传入的taskId是否存在任务
					return CustomApiResult.fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(),
							TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
				}
				// Even with the handler permission, the supplied userId must equal the historic
				// task's assignee, so only the person who handled the task can be named as the
				// withdrawer.
				if (!userId.equals(taskEntity.getAssigneeId())) {
					//4.传入的userId是否就是任务处理人
					return CustomApiResult.fail(TaskErrorCodeEnum.USER_NOT_ASSIGNEE.getCode(),
							TaskErrorCodeEnum.USER_NOT_ASSIGNEE.getDesc());
				}
				// Loads the raw "wf_hitaskinst" record to read its category. If the record is
				// missing, the category check is skipped and the withdrawal proceeds.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(historicTaskId,
						"wf_hitaskinst");
				// Tasks whose category is "BillTask" are refused with BILL_TASK_NOT_WITHDRAW
				// before the engine is asked to withdraw.
				if(dynamicObject !=null && "BillTask".equals(dynamicObject.get("category"))) {
						// 单据任务不允许撤回
						return CustomApiResult.fail(TaskErrorCodeEnum.BILL_TASK_NOT_WITHDRAW.getCode(),
								TaskErrorCodeEnum.BILL_TASK_NOT_WITHDRAW.getDesc());
				}
				workflowService.withdrawTask(historicTaskId, userId);
				return CustomApiResult.success(ResManager.loadKDString("撤回任务成功。", "TaskController_2", "bos-wf-engine"));

		} catch (KDException e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			// The engine signals a rule-based refusal with the code "bos.wf.canNotWithdraw". That
			// case passes the engine's own message back to the caller; every other KDException
			// gets the generic WITHDRAW_TASK_FAILE description.
			if ("bos.wf.canNotWithdraw".equals(e.getErrorCode().getCode())) {
				return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TASK_RULE_VAILD_FAILE.getCode(), e.getMessage());
			}
			return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TASK_FAILE.getCode(),
					TaskErrorCodeEnum.WITHDRAW_TASK_FAILE.getDesc());
		}
	
	} else {

			return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		

	}
	
	/**
	 * 根据单据ID，撤回任务
	 * 
	 * @param businessKey
	 * @param userId
	 * @return
	 */
	@ApiPostMapping("/withdrawTaskByBusinessKey")
	public CustomApiResult<String> withdrawTaskByBusinessKey(@ApiParam(value = "businessKey", required = true) String businessKey,
			@ApiParam(value = "userId", required = true) Long userId) {
		// The business key must be a non-empty string and the user id non-empty.
		if (!WfUtils.isEmptyString(businessKey)&& !WfUtils.isEmpty(userId)) {
			try{
				TaskService taskService = workflowService.getTaskService();
				// Resolves the most recent historic task this user handled for the business key.
				// That task id then drives the permission check, mirroring the by-task-id variant.
				Long historicTaskId = taskService.getLatestHiTaskIdByBusinessKeyAndUserId(businessKey,userId);
				// No historic task for this key and user means nothing can be withdrawn, so the
				// method fails with HISTASK_NOT_EXITS_BY_BUSINESS. This lookup runs before the
				// permission check.
				if (!WfUtils.isNotEmpty(historicTaskId)) {
					// 3.传入的taskId是否存在任务
					return CustomApiResult.fail(TaskErrorCodeEnum.HISTASK_NOT_EXITS_BY_BUSINESS.getCode(),
							TaskErrorCodeEnum.HISTASK_NOT_EXITS_BY_BUSINESS.getDesc());
				}
				/**API权限--任务撤回论证 */
				if (!WfPermUtils.hasTaskHandlerPerm("api_v2")) {
					//需要根据历史任务来进行查询
					boolean isExist = WfPermUtils.isTaskAssignee(historicTaskId,RequestContext.get().getCurrUserId());
					if(!isExist){
						//1.需要判断当前用户是否存在历史人员中
						return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(),
								TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
					}else {
						if(RequestContext.get().getCurrUserId() != userId){
							//2.传入的参数中的当前人是否就是自己
							return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TASK_BY_TASKID_IS_NOT_ME.getCode(),
									TaskErrorCodeEnum.WITHDRAW_TASK_BY_TASKID_IS_NOT_ME.getDesc());
						}
					}
				}
				// The withdrawal itself is keyed by business key and user again rather than by the
				// resolved historic task id.
				workflowService.withdrawTaskByBusinessKeyAndUserId(businessKey,userId);
				return CustomApiResult.success(ResManager.loadKDString("撤回任务成功。", "TaskController_2", "bos-wf-engine"));

			} catch (KDException e) {
				logger.warn(WfUtils.getExceptionStacktrace(e));
				// Same error translation as the by-task-id variant: a rule refusal keeps the
				// engine message, and anything else gets the generic withdraw failure.
				if ("bos.wf.canNotWithdraw".equals(e.getErrorCode().getCode())) {
					return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TASK_RULE_VAILD_FAILE.getCode(), e.getMessage());
				}
				return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_TASK_FAILE.getCode(),
						TaskErrorCodeEnum.WITHDRAW_TASK_FAILE.getDesc());
			}
			
		} else {
			
			return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
	}

	/**
	 * 工作流 -- 任务协办请求
	 * 
	 * @param taskCoordinateRequestParams
	 * @return
	 */
	@ApiPostMapping("/requestTaskCoordinate")
	public CustomApiResult<String> requestTaskCoordinate(
			@ApiParam(value = "taskCoordinateRequestParams", required = true) TaskCoordinateRequestParams taskCoordinateRequestParams) {
		// The request object must exist and carry a taskId, at least one user id, a non-empty
		// message and an ownerId. A missing field returns PARAMS_CHECK_ERROR before any lookup.
		if (ObjectUtils.isEmpty(taskCoordinateRequestParams)||WfUtils.isEmpty(taskCoordinateRequestParams.getTaskId())
				||CollectionUtils.isEmpty(taskCoordinateRequestParams.getUserIds())
				||WfUtils.isEmptyString(taskCoordinateRequestParams.getCoordinateMsg())
				||WfUtils.isEmpty(taskCoordinateRequestParams.getOwnerId())) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
			// These values are read before the try block; the message is wrapped as a LocaleString
			// so the engine receives a localisable value.
			long taskId = taskCoordinateRequestParams.getTaskId();
			List<Long> userIds = taskCoordinateRequestParams.getUserIds();
			ILocaleString coordinateMsg = new LocaleString(taskCoordinateRequestParams.getCoordinateMsg());
			boolean isPublic = taskCoordinateRequestParams.isPublic();
			try {
				/**API权限--任务协办论证 */
				if (!WfPermUtils.hasTaskHandlerPerm("api_v2")) {
					// Without the handler permission, the caller must be a participant of the task
					// and must pass their own id as ownerId. Non-participants get
					// USER_DONT_HAVE_PERMISSION.
					boolean isExist = WfPermUtils.isTaskParticipant(taskId, RequestContext.get().getCurrUserId());
					if (isExist) {
						// 1.是否存在当前任务参与人
						// 2.传入的参数中的当前人是否就是自己
						if(RequestContext.get().getCurrUserId() != taskCoordinateRequestParams.getOwnerId()){
							return CustomApiResult.fail(TaskErrorCodeEnum.COORDINATE_TASK_IS_NOT_ME.getCode(),
									TaskErrorCodeEnum.COORDINATE_TASK_IS_NOT_ME.getDesc());
						}
					} else {
						return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(),
								TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
					}
				}
				WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
				TaskService taskService = workflowService.getTaskService();
				// Only live tasks qualify for coordination, so the lookup goes through the task
				// query, not the history service.
				TaskEntity taskEntity = taskService.createTaskQuery().addFilter("id", taskId)
						.singleResult();
				if (taskEntity == null) {
					// 3.判断是否有此任务
					return CustomApiResult.fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(),
							TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
				}
				// 4.判断协助人员是否存在
				if(!QueryServiceHelper.exists("bos_user", new QFilter[] { new QFilter("id", "in", userIds) })) {
					return CustomApiResult.fail(TaskErrorCodeEnum.USERID_NOT_EXTIS.getCode(),
							TaskErrorCodeEnum.USERID_NOT_EXTIS.getDesc());
				}
				Long ownerId = taskCoordinateRequestParams.getOwnerId();
				// The engine returns a string that is sent back unchanged as the success payload.
				String result = taskService.taskCoordinateRequest(taskId, false, userIds, coordinateMsg, ownerId,
						isPublic);
				return CustomApiResult.success(result);

			} catch (KDException e) {
				logger.warn(WfUtils.getExceptionStacktrace(e));
				// The three participant-related engine codes are mapped to dedicated
				// TaskErrorCodeEnum entries. Any other KDException returns
				// TASK_COORDINATE_REQUEST_FAILE with the engine's message.
				if ("bos.wf.task.participantExistForWorksTransferError"
						.equals(e.getErrorCode().getCode())) {
					return CustomApiResult.fail(TaskErrorCodeEnum.PARTICIPANT_EXIST_FOR_WORK_STRANSFER_ERROR.getCode(),
							TaskErrorCodeEnum.PARTICIPANT_EXIST_FOR_WORK_STRANSFER_ERROR.getDesc());
				}
				if ("bos.wf.task.participantExistForCoordinateError".equals(e.getErrorCode().getCode())) {
					return CustomApiResult.fail(TaskErrorCodeEnum.PARTICIPANT_EXIST_FOR_COORDINATE_ERROR.getCode(),
							TaskErrorCodeEnum.PARTICIPANT_EXIST_FOR_COORDINATE_ERROR.getDesc());
				}
				if ("bos.wf.task.participantIsNullForCoordinateError".equals(e.getErrorCode().getCode())) {
					return CustomApiResult.fail(TaskErrorCodeEnum.PARTICIPANT_IS_NULL_FOR_COORDINAT_EERROR.getCode(),
							TaskErrorCodeEnum.PARTICIPANT_IS_NULL_FOR_COORDINAT_EERROR.getDesc());
				}
				return CustomApiResult.fail(TaskErrorCodeEnum.TASK_COORDINATE_REQUEST_FAILE.getCode(),
						e.getMessage());
			}

	}

	/**
	 * 工作流 --撤回协助/转交 回复
	 * 
	 * @param historicTaskId 历史任务ID
	 * @param userId
	 * @return
	 */
	@ApiPostMapping("/withdrawCoordinateTaskReply")
	public CustomApiResult<String> withdrawCoordinateTaskReply(
			@ApiParam(value = "historicTaskId", required = true) Long historicTaskId,
			@ApiParam(value = "userId", required = true) Long userId) {
		// Both ids are required; otherwise PARAMS_CHECK_ERROR is returned from the else branch.
		if (!WfUtils.isEmpty(historicTaskId)&& !WfUtils.isEmpty(userId)) {
			try {
				/**API权限--任务协办论证 */
				if (!WfPermUtils.hasTaskHandlerPerm("api_v2")) {
					// Without the handler permission, the caller must be a coordinator on this
					// historic task and must pass their own id as userId.
					boolean extis = WfPermUtils.isTaskCoordinate(historicTaskId, RequestContext.get().getCurrUserId());
					if (!extis) {
						// 1.判断当前用户是否为协办人
						return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(),
								TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
				}else {
					/**判断当前人是不是自己*/
					if(RequestContext.get().getCurrUserId() != userId){
						//2.传入的参数中的当前人是否就是自己
						return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_COORDINATE_IS_NOT_ME.getCode(),
								TaskErrorCodeEnum.WITHDRAW_COORDINATE_IS_NOT_ME.getDesc());
					}
				}
			}
				WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
				HistoryService taskService = workflowService.getHistoryService();
				// The reply being withdrawn belongs to a historic task, so existence is checked
				// against the history service.
				HistoricTaskInstanceEntity taskEntity = taskService.createHistoricTaskInstanceQuery() .addFilter("id", historicTaskId).singleResult();
				if (taskEntity == null) {
					// 2.判断是否有此任务
					return CustomApiResult.fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(),
							TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
				}
				workflowService.withdrawCoordinateTaskReply(historicTaskId, userId);
				return CustomApiResult.success(ResManager.loadKDString("协办任务回复撤回成功。", "TaskController_3", "bos-wf-engine"));

			} catch (KDException e) {
				logger.warn(WfUtils.getExceptionStacktrace(e));
				// A rule-based refusal ("bos.wf.canNotWithdraw") keeps the engine's explanation;
				// other failures return the fixed reply-withdraw failure description.
				if ("bos.wf.canNotWithdraw".equals(e.getErrorCode().getCode())) {
					return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_COORDINATE_TASK_RULE_VAILD_FAILE.getCode(),
							e.getMessage());
				}
				return CustomApiResult.fail(TaskErrorCodeEnum.WITHDRAW_COORDINATE_TASK_REPLY_FAILE.getCode(),
						TaskErrorCodeEnum.WITHDRAW_COORDINATE_TASK_REPLY_FAILE.getDesc());
			}

		} else {

			return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
	}

	/**
	 * 工作流 -- 回复协办任务
	 * 
	 * @param taskId
	 * @param taskCoordinateOpinion
	 * @param userId
	 * @return
	 */
	@ApiPostMapping("/replyCoordinateTask")
	public CustomApiResult<String> replyCoordinateTask(@ApiParam(value = "taskId", required = true) Long taskId,
			@ApiParam(value = "taskCoordinateOpinion", required = true) String taskCoordinateOpinion,
			@ApiParam(value = "userId", required = true) Long userId) {
		// The task id, a non-empty opinion and the user id are all required.
		if (!WfUtils.isEmptyString(taskId) && !WfUtils.isEmptyString(taskCoordinateOpinion)&& !WfUtils.isEmpty(userId)) {
			try {
				// Set to true only when the caller passed the permission path as themselves. In
				// that case userId has already been proven to be a coordinator, and the later
				// coordinator check is skipped.
				boolean isSameUser = false;
				/**API权限--任务协办回复论证 */
				if (!WfPermUtils.hasTaskHandlerPerm("api_v2")) {
					// 1.是否存在协办记录并且当前可以进行审批
					boolean extis = WfPermUtils.isTaskCoordinate(taskId, RequestContext.get().getCurrUserId());
					if (!extis) {
						return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(),
								TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
					}else {
						/**判断当前人是不是自己*/
						if(RequestContext.get().getCurrUserId() != userId){
							//2.传入的参数中的当前人是否就是自己
							return CustomApiResult.fail(TaskErrorCodeEnum.COORDINATE_IS_NOT_ME.getCode(),
									TaskErrorCodeEnum.COORDINATE_IS_NOT_ME.getDesc());
						}
						isSameUser=true;
					}
				}
				ILocaleString coordinateOpinion = new LocaleString(taskCoordinateOpinion);
				TaskService taskService = workflowService.getTaskService();
				TaskEntity taskEntity = taskService.createTaskQuery()
						.addFilter("id", taskId).singleResult();
				// Replies go only to live tasks; a finished or unknown task id fails with
				// TASK_NOT_EXITS.
				if (taskEntity == null) {
					// 2.判断是否有此任务
					return CustomApiResult.fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(),
							TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
				}
				// When the caller used the handler permission, the named userId has not been
				// checked yet, so it must itself be a coordinator on the task.
				if(!isSameUser && !WfPermUtils.isTaskCoordinate(taskId, userId)) {
					return CustomApiResult.fail(TaskErrorCodeEnum.USER_NOT_COORDINATE_REPLY.getCode(),
							TaskErrorCodeEnum.USER_NOT_COORDINATE_REPLY.getDesc());
				}else {
					
					workflowService.taskCoordinateReply(taskId, coordinateOpinion, null,userId);
					return CustomApiResult.success(ResManager.loadKDString("协办任务回复成功。", "TaskController_4", "bos-wf-engine"));
				}
				
			} catch (KDException e) {
				// Unlike most endpoints, this catch does not log; the engine message is returned
				// directly with COORDINATE_TASK_REPLY_FAILE.
				return CustomApiResult.fail(TaskErrorCodeEnum.COORDINATE_TASK_REPLY_FAILE.getCode(),e.getMessage());
			}
		} else {

			return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
	}

	/**
	 * 工作流  -- 任务抄送接口
	 * 
	 * @param taskId
	 * @param userIds
	 * @param circulationMsg
	 * @param ownerId
	 * @return
	 */
	@ApiPostMapping("/circulateTask")
	public CustomApiResult<Map<String, Object>> circulateTask(
			@ApiParam(value = "taskId", required = true) Long taskId,
			@ApiParam(value = "userIds", required = true) List<Long> userIds,
			@ApiParam(value = "circulationMsg", required = true) String circulationMsg,
			@ApiParam(value = "ownerId", required = true) Long ownerId) {
		// All four inputs are required, including a non-empty list of recipients.
		if (!WfUtils.isEmpty(taskId)&& !CollectionUtils.isEmpty(userIds)&& !WfUtils.isEmptyString(circulationMsg)
				&&!WfUtils.isEmpty(ownerId))  {
			// taskId is resolved as a historic task instance, so tasks that are already completed
			// can still be circulated.
			HistoryService historyService=workflowService.getHistoryService();
			HistoricTaskInstanceEntity historicTaskInstanceEntity=
					historyService.createHistoricTaskInstanceQuery().addFilter("id",taskId).singleResult();
			if(historicTaskInstanceEntity==null) {
				return CustomApiResult.fail(TaskErrorCodeEnum.TASK_NOT_EXITS.getCode(),
						TaskErrorCodeEnum.TASK_NOT_EXITS.getDesc());
			}
			// Wrapped as a one-element list because the relationship check and the business-task
			// operation both take a list of task ids.
			List<Long> taskIds = new ArrayList<>();
			taskIds.add(taskId);
			boolean isSameUser = false;
			/**API权限--任务抄送论证 */
			if (!WfPermUtils.hasTaskHandlerPerm("api_v2")) {
				// 1.是否存在当前参与人或者历史参与人
				boolean extis = WfPermUtils.isTaskRelationship(taskIds, RequestContext.get().getCurrUserId());
				if (!extis) {
					return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(),
							TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
				}else {
					/**2.判断当前人是不是自己*/
					if(RequestContext.get().getCurrUserId() != ownerId){
						//2.传入的参数中的当前人是否就是自己
						return CustomApiResult.fail(TaskErrorCodeEnum.CIRCULATE_TASK_IS_NOT_ME.getCode(),
								TaskErrorCodeEnum.CIRCULATE_TASK_IS_NOT_ME.getDesc());
					}
					isSameUser=true;
				}
			}
			// Process tasks, as opposed to business tasks, may be circulated only if their
			// activity is a UserTask whose circulate model exists and allows circulation when
			// matched. Any other element type, or a missing model, fails with
			// TASK_ACTIVITY_NOT_COORDINATE.
			if(!historicTaskInstanceEntity.isBizTask()){
				/**对活动进行判断 是否可以进行抄送*/
				try {
					BpmnModel bpmnModel=workflowService.getRepositoryService().getBpmnModel(historicTaskInstanceEntity.getProcessDefinitionId(), historicTaskInstanceEntity.getProcessInstanceId());
					FlowElement flowElement = bpmnModel.getFlowElement(historicTaskInstanceEntity.getTaskDefinitionKey());
					/**判断当前活动是否支持抄送*/
					if (!(flowElement instanceof UserTask) || ((UserTask) flowElement).getCirculateModel()==null
							|| !((UserTask) flowElement).getCirculateModel().isCirculateWhenMatch()) {
						return CustomApiResult.fail(TaskErrorCodeEnum.TASK_ACTIVITY_NOT_COORDINATE.getCode(),
								TaskErrorCodeEnum.TASK_ACTIVITY_NOT_COORDINATE.getDesc());
					}
				} catch (Exception e) {
					logger.warn(WfUtils.getExceptionStacktrace(e));
					return CustomApiResult.fail(TaskErrorCodeEnum.PARSE_ACTIVITY_FAILE.getCode(),
							TaskErrorCodeEnum.PARSE_ACTIVITY_FAILE.getDesc());
				}
			}
			// A single null recipient rejects the whole request before anything is sent.
			for (Long userId : userIds) {
				if (userId == null) {
					// 3.判断userId是否存在为null
					return CustomApiResult.fail(TaskErrorCodeEnum.USER_IS_NULL.getCode(),
							TaskErrorCodeEnum.USER_IS_NULL.getDesc());
				}
			}
			//查看ownerId是否存在于当前任务的历史参与人员里(抄送人是否在参与人里) 
			if (!isSameUser && !WfPermUtils.isTaskHiparticipant(taskId, ownerId)) {
				// 4.判断ownerId是否存在任务参与人里面
				return CustomApiResult.fail(TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST.getCode(),
						TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST.getDesc());
			}
			// The message may be a JSON object, which is read as a multi-language value, or plain
			// text, which is wrapped as a single-language value. A parse failure returns
			// TASK_CIRCULATE_MSG_ERROR.
			ILocaleString circulationMsgI = null;
			try {
				if (WfUtils.isJSONFormat(circulationMsg)) {
					JSONObject circulatMsg = (JSONObject) JSONObject.parse(circulationMsg);
					circulationMsgI = WfMultiLangUtils.getMultiLangValue(circulatMsg);
				} else {
					circulationMsgI = WfUtils.getMultiLangValue(circulationMsg);
				}
			} catch(Exception e) {
				return CustomApiResult.fail(TaskErrorCodeEnum.TASK_CIRCULATE_MSG_ERROR.getCode(),
						TaskErrorCodeEnum.TASK_CIRCULATE_MSG_ERROR.getDesc());
			}
			Map<String, Object> result = new HashMap<>();
			try {
				// Business tasks are circulated through the message center service, and process
				// tasks through TaskService.taskCirculation. Both paths return a map as the
				// success payload.
				if(historicTaskInstanceEntity.isBizTask()) {
					try {
						IMessageCenterService messageCenterService = (IMessageCenterService) ServiceFactory.getService("MessageCenterService");
						CirculateOperationParam circulateOperationParam = new CirculateOperationParam();
						circulateOperationParam.setTaskIds(taskIds);
						circulateOperationParam.setOperaterId(ownerId);
						circulateOperationParam.setCirculateMsg(circulationMsgI);
						circulateOperationParam.setCirculateUserIds(userIds);
						BatchOperateResult batchOperateResult = messageCenterService.circulateBizTask(circulateOperationParam);
						// "issuccess" mirrors the batch result, and "message" is added only on
						// failure, holding the validation text.
						result.put("issuccess", batchOperateResult.isSuccess());
						if (!batchOperateResult.isSuccess()) {
							result.put("message", batchOperateResult.getValidateMsg());
						}
						// Stays 0 unless the first operate result reports "success". In that case
						// its operate message is parsed as the new circulation message id; a
						// non-numeric message throws and is caught below as a failure.
						Long circulateMsgId = 0L;
						List<OperateResult> operateResults = batchOperateResult.getOperateResults();
						if (operateResults != null && !operateResults.isEmpty()) {
							OperateResult operateResult = operateResults.get(0);
							if ("success".equals(operateResult.getOperateStatus())) {
								circulateMsgId = Long.valueOf(operateResult.getOperateMsg());
							}
						}
						result.put("circulateMsgId", circulateMsgId);
					} catch (Exception e) {
						result.put("issuccess", false);
						result.put("message", e.getMessage());
					}
				}else {
					TaskService taskService = workflowService.getTaskService();
					result = taskService.taskCirculation(taskId, userIds, circulationMsgI, ownerId);
				}
				return CustomApiResult.success(result);
			} catch (KDException e) {
				logger.warn(WfUtils.getExceptionStacktrace(e));
				return CustomApiResult.fail(TaskErrorCodeEnum.TASK_CIRCULATION_FAILE.getCode(),
						TaskErrorCodeEnum.TASK_CIRCULATION_FAILE.getDesc());
			}
		} else {

			return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
	}
	/**
	 * 工作流  --  批量转抄功能
	 * 
	 * @param taskCirculateRequestParams
	 * taskIds 任务id集合
	 * circulationUserIds 抄送人ids
	 * circulationMsg 抄送描述
	 * senderUserId 操作人用户id
	 * @return 
	 */
	@ApiPostMapping("/circulateTaskForBatch")
	public CustomApiResult<BatchOperateResult> circulateTaskForBatch(
			@ApiParam(value = "taskCirculateRequestParams", required = true) TaskCirculateRequestParams taskCirculateRequestParams) {
		 // The task id list is read before the emptiness checks that follow.
		 List<Long> taskIds = taskCirculateRequestParams.getTaskIds();
		if (!CollectionUtils.isEmpty(taskIds)
				&& !CollectionUtils.isEmpty(taskCirculateRequestParams.getCirculationUserIds())
				&&!WfUtils.isEmptyString(taskCirculateRequestParams.getCirculationMsg())
				&&!WfUtils.isEmpty(taskCirculateRequestParams.getSenderUserId())) {
			//去除空的taskId
			Iterator<Long> ite = taskIds.iterator();
			while (ite.hasNext()) {
				if (WfUtils.isEmpty(ite.next())) {
					ite.remove();
				}
			}
			if(CollectionUtils.isEmpty(taskIds)) {
				return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
						TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
			}
			boolean isSameUser = false;
			/**API权限--任务抄送论证 */
			if (!WfPermUtils.hasTaskHandlerPerm("api_v2")) {
				// 1.必须是该当前任务的参与人或者历史参与人
				boolean extis = WfPermUtils.isTaskRelationship(taskCirculateRequestParams.getTaskIds(), RequestContext.get().getCurrUserId());
				if (!extis) {
					return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(),
							TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
				}else {
						/**2.判断当前人是不是自己*/
					if (RequestContext.get().getCurrUserId() != taskCirculateRequestParams.getSenderUserId()) {
						//2.传入的参数中的当前人是否就是自己
						return CustomApiResult.fail(TaskErrorCodeEnum.CIRCULATE_TASK_IS_NOT_ME.getCode(),
								TaskErrorCodeEnum.CIRCULATE_TASK_IS_NOT_ME.getDesc());
					}
					isSameUser=true;
				}
			}
			// One null recipient id rejects the whole batch with USER_IS_NULL.
			for(Long userId :taskCirculateRequestParams.getCirculationUserIds()) {
				if(userId ==null) {
					return CustomApiResult.fail(TaskErrorCodeEnum.USER_IS_NULL.getCode(),
							TaskErrorCodeEnum.USER_IS_NULL.getDesc());
				}
			}
			//操作人是否存在于taskIds中任务的历史参与人员里
			if (!isSameUser && !WfPermUtils.isTaskHiparticipant(taskCirculateRequestParams.getTaskIds(), taskCirculateRequestParams.getSenderUserId())) {
				// 4.判断senderUserId是否存任务参与人里面
				return CustomApiResult.fail(TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST.getCode(),
						TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST.getDesc());
			}
			ILocaleString circulationMsgI = null;
			try {
				// The message is parsed the same way as in single circulation: a JSON object
				// becomes a multi-language value, and plain text becomes a single value.
				if (WfUtils.isJSONFormat(taskCirculateRequestParams.getCirculationMsg())) {
					JSONObject circulatMsg = (JSONObject) JSONObject.parse(taskCirculateRequestParams.getCirculationMsg());
					circulationMsgI = WfMultiLangUtils.getMultiLangValue(circulatMsg);
				} else {
					circulationMsgI = WfUtils.getMultiLangValue(taskCirculateRequestParams.getCirculationMsg());
				}
			} catch (Exception e) {
				return CustomApiResult.fail(TaskErrorCodeEnum.TASK_CIRCULATE_MSG_ERROR.getCode(),
						TaskErrorCodeEnum.TASK_CIRCULATE_MSG_ERROR.getDesc());
			}
			
			try {
				WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");
				// The engine returns a BatchOperateResult that is passed back unchanged, so
				// per-task outcomes reach the caller inside the success envelope.
				BatchOperateResult result = workflowService.taskCirculateForBatch(taskCirculateRequestParams.getTaskIds(),
						taskCirculateRequestParams.getCirculationUserIds(), taskCirculateRequestParams.getSenderUserId(), circulationMsgI);
				return CustomApiResult.success(result);

			} catch (KDException e) {
				logger.warn(WfUtils.getExceptionStacktrace(e));
				return CustomApiResult.fail(TaskErrorCodeEnum.TASK_CIRCULATION_FORBATCH_FAILE.getCode(),
						TaskErrorCodeEnum.TASK_CIRCULATION_FORBATCH_FAILE.getDesc());
			}
		
		} else {

			return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
	}

	/**
	 * 工作流  --  催办
	 * 
	 * @param processInsId
	 * @param reminderMsg
	 * @param userId
	 * @return
	 */
	@ApiPostMapping("/remindersTask")
	public CustomApiResult<Map<String, Object>> remindersTask(
			@ApiParam(value = "processInsId", required = true) Long processInsId,
			@ApiParam(value = "reminderMsg", required = true) String reminderMsg,
			@ApiParam(value = "userId", required = true) Long userId) {
		// The process instance id, a non-empty message and the user id are all required.
		if (!WfUtils.isEmpty(processInsId)&& !WfUtils.isEmptyString(reminderMsg)&&!WfUtils.isEmpty(userId)) {
			try {
				HistoricProcessInstanceEntity entity = workflowService.getHistoryService()
						.getHistoricProcessInstance(processInsId);
				// Reminders apply only to running processes. An unknown instance, or one with an
				// end time set, fails with PROCESS_NOT_EXTIS before any permission check.
				if (ObjectUtils.isEmpty(entity) || entity.getEndTime() != null) {
					return CustomApiResult.fail(TaskErrorCodeEnum.PROCESS_NOT_EXTIS.getCode(),
							TaskErrorCodeEnum.PROCESS_NOT_EXTIS.getDesc());
				}
				boolean isSameUser = false;
				/**API权限--任务催办论证 */
				if (!WfPermUtils.hasTaskHandlerPerm("api_v2")) {
					 //需要判断流程是否存在发起人是否为该人员
		            boolean extis = WfPermUtils.isTaskStarter(processInsId, RequestContext.get().getCurrUserId());
		            if(!extis) {
		            	//1.是否为当前申请人
		            	return CustomApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getCode(),
		            			TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc());
		            }else {
		            	
		            	 /**判断当前人是不是自己*/
						if (RequestContext.get().getCurrUserId() != userId) {
							//2.传入的参数中的当前人是否就是自己
							return CustomApiResult.fail(TaskErrorCodeEnum.REDMINES_TASK_IS_NOT_ME.getCode(),
									TaskErrorCodeEnum.REDMINES_TASK_IS_NOT_ME.getDesc());
						}
						isSameUser=true;
		            }
				}
				ILocaleString reminderMsgI = new LocaleString(reminderMsg);
				// 检查userId是否为流程的发起人
				if(!isSameUser && !WfPermUtils.isTaskStarter(processInsId, userId)) {
					return CustomApiResult.fail(TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST_AND_NOT_REDMINDERS.getCode(),
							TaskErrorCodeEnum.PARTICIPANT_IS_NOT_EXIST_AND_NOT_REDMINDERS.getDesc());
				}else {
					
					// Delegates to the engine with the fixed "submit" argument and returns the
					// engine's result map unchanged.
					Map<String, Object> result = workflowService.getTaskService()
							.taskAssigneeReminders(processInsId, reminderMsgI,"submit", userId);
					return CustomApiResult.success(result);
				}
				

			} catch (KDException e) {
				logger.warn(WfUtils.getExceptionStacktrace(e));
				return CustomApiResult.fail(TaskErrorCodeEnum.TASK_REMINDERS_FAILE.getCode(),
						TaskErrorCodeEnum.TASK_REMINDERS_FAILE.getDesc());
			}
		} else {

			return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}
		
	}

	
	
	/**
	 * 
	 * @Description 获取审批记录
	 * @param entityNumber :必填,实体标识
	 * @param businessKey ：必填,业务主键
	 * @param allRecord ：必填 获取流程审批记录
	 * @return List<IApprovalRecordGroup> 
	 * 
	 */
	@ApiGetMapping("/getApprovalRecords")
	public CustomApiResult<List<IApprovalRecordGroup>> getApprovalRecords(@ApiParam(value = "entityNumber", required = true) String entityNumber,
			@ApiParam(value = "businessKey", required = true) String businessKey,
			@ApiParam(value = "allRecord", required = true) boolean allRecord) {
		// No parameters are validated here. Any KDException, including one caused by a missing
		// entity number or business key, returns PARAMS_CHECK_ERROR_WITHPARAM with the engine
		// message.
		try {
			// allRecord is forwarded as given; the grouped approval records are returned as-is in
			// the success envelope.
			List<IApprovalRecordGroup> result = workflowService.getApprovalRecords(entityNumber, businessKey,allRecord);
			return CustomApiResult.success(result);

		} catch (KDException e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR_WITHPARAM.getCode(), e.getMessage());
		}
	}
	
}
