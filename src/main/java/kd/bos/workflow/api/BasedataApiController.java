/*
 * Provides batch maintenance endpoints for workflow base data. These cover updating workflow roles
 * and their member entries, and saving or deleting delegation settings. Each endpoint first checks
 * the caller's API permission, then validates the whole input, and only then calls the workflow
 * service. A single invalid item therefore rejects the whole batch before anything is written.
 * Errors are reported as fixed error codes with localized messages.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.workflow.basedata.DelegateSettingInfo;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleEntry;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

@ApiController(desc = "api", value = "wf")
@ApiMapping("/")
public class BasedataApiController implements Serializable {

	private static final long serialVersionUID = -2186582529648298713L;

	/**
	 * A non-static logger, used only to record the stack trace when a role update throws.
	 */
	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Returned when input validation fails.
	 */
	private static final String CHECKERRORCODE = "39001";

	/**
	 * Returned when the role update throws an exception.
	 */
	private static final String SYSTEMERRORCODE = "39501";
	
	/**
	 * Returned when the role update runs but reports an unsuccessful result.
	 */
	private static final String UPDATEWORKFLOWROLEERRORCODE = "39650";
	
	/**
	 * Returned when a role's entry list is empty or too large.
	 */
	private static final String MULTIENTRYERRORCODE = "39651";

	/**
	 * Obtained once when the controller is created and used only by updateWorkflowRole. The
	 * delegation endpoints look up their own instance on each call.
	 */
	private WorkflowService workflowService = (WorkflowService) ServiceFactory.getService("WorkflowService");

	@ApiPostMapping(value = "updateWorkflowRole", desc = "批量更新工作流角色")
	public CustomApiResult<WorkflowRoleResult> updateWorkflowRole(
			@ApiParam(value = "工作流角色实体", required = true) List<WorkflowRole> roles) {

		// The permission check comes before input validation, so an unauthorized caller gets
		// PERMISSION_DENIED even when the input is malformed.
		if (!WfPermUtils.hasUpdateFlowRolesPerm("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}

		if (roles == null || roles.isEmpty()) {
			return CustomApiResult.fail(CHECKERRORCODE,
					ResManager.loadKDString("参数错误，请检查。", "BasedataApiController_0", "bos-wf-engine", new Object[0]));
		}

		for (WorkflowRole r : roles) {
			if (WfUtils.isEmpty(r.getNumber())) {
				return CustomApiResult.fail(CHECKERRORCODE,
						ResManager.loadKDString("参数错误，请检查。", "BasedataApiController_0", "bos-wf-engine", new Object[0]));
			}
			// A role type may be blank, "user" or "approvalposition". Any other non-empty type
			// rejects the batch.
			if (WfUtils.isNotEmpty(r.getRoleType()) && !"user".equals(r.getRoleType())
					&& !"approvalposition".equals(r.getRoleType())) {
				return CustomApiResult.fail(CHECKERRORCODE,
						ResManager.loadKDString("参数错误，请检查。", "BasedataApiController_0", "bos-wf-engine", new Object[0]));
			}
			List<WorkflowRoleEntry> entry = r.getRoleEntry();
			if (entry == null || entry.isEmpty()) {
				return CustomApiResult.fail(MULTIENTRYERRORCODE,
						ResManager.loadKDString("roleEntry不能为空", "BasedataApiController_3",
								"bos-wf-engine", new Object[0]));
			}
			// This caps each role at 5000 entries. For example, a role with 5001 entries fails
			// with MULTIENTRYERRORCODE, while one with exactly 5000 entries passes.
			if (entry.size() > 5000) {
				return CustomApiResult.fail(MULTIENTRYERRORCODE,
						ResManager.loadKDString("工作流角色同步失败，失败原因：单个工作流角色超过5000条人员分录。",
								"BasedataApiController_2", "bos-wf-engine", new Object[0]));
			}
			for (WorkflowRoleEntry e : entry) {
				// Every entry needs an org and a function type. A user is required when the role
				// type is "user" or blank. An approval position is required when the type is
				// "approvalposition".
				if (WfUtils.isEmpty(e.getOrg()) || WfUtils.isEmpty(e.getFunctiontype())
						|| (WfUtils.isEmpty(e.getUser()) && "user".equals(r.getRoleType()))
						|| (WfUtils.isEmpty(e.getUser()) && WfUtils.isEmpty(r.getRoleType()))
						|| (WfUtils.isEmpty(e.getApprovalPosition()) && "approvalposition".equals(r.getRoleType()))) {
					return CustomApiResult.fail(CHECKERRORCODE, ResManager.loadKDString("参数错误，请检查。",
							"BasedataApiController_0", "bos-wf-engine", new Object[0]));
				}
			}
		}

		try {
			WorkflowRoleResult result = workflowService.updateWorkflowRole(roles);
			if (result.getResult()){
				return CustomApiResult.success(result);
			}else{
				// The service's own description is passed through as the failure message.
				return CustomApiResult.fail(UPDATEWORKFLOWROLEERRORCODE, result.getDesc());
			}
		} catch (Exception e) {
			// Every exception from the update is logged with its stack trace and collapsed into
			// SYSTEMERRORCODE, so callers never see the underlying cause.
			logger.error(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(SYSTEMERRORCODE, ResManager.loadKDString("流程引擎异常。",
					"BasedataApiController_1", "bos-wf-engine", new Object[0]));
		}
	}
	
	/**
	 * 
	 * 批量保存委托设置
	 * 
	 * @param delegateSettings
	 * 
	 */
	@ApiPostMapping(value = "saveDelegateSettings", desc = "批量更新修改委托设置")
	public CustomApiResult<Map<String, Object>> saveDelegateSettings(
			@ApiParam(value = "委托设置实体", required = true) List<DelegateSettingInfo> delegateSettings) {

		// 权限判断
		if (!WfPermUtils.canUpdateDelegateSetting("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}

		// 参数校验
		if (WfUtils.isEmptyForCollection(delegateSettings)) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}

		// 批量保存委托设置
		WorkflowService workflowService = ((WorkflowService) ServiceFactory.getService("WorkflowService"));
		// Settings are saved and enabled in a single service call. The returned map is reported
		// back whether the call succeeds or fails.
		Map<String, Object> saveResult = workflowService.getManagementService()
				.saveAndEnableDelegateSettings(delegateSettings);

		// The service result must hold an Integer under "failedCount", because it is unboxed
		// directly into an int.
		int failCount = (Integer) saveResult.get("failedCount");
		if (failCount > 0) {
			// If even one setting fails, the whole response is marked as failed, but it still
			// carries the full save result so the caller can see which items failed.
			return buildFailCustomApiResult(TaskErrorCodeEnum.DELEGATESETTING_SAVEERROR.getCode(),
					TaskErrorCodeEnum.DELEGATESETTING_SAVEERROR.getDesc(), saveResult);
		}
		return CustomApiResult.success(saveResult);
	}

	/**
	 * 
	 * 构造失败结果
	 * 
	 * @param errorCode
	 * @param ErroeMessage
	 * @param data
	 * 
	 */
	private CustomApiResult<Map<String, Object>> buildFailCustomApiResult(String errorCode, String ErroeMessage,
			Map<String, Object> data) {
		// Builds the result field by field so that a failure response can still carry a data
		// payload.
		CustomApiResult<Map<String, Object>> result = new CustomApiResult<Map<String, Object>>();
		result.setStatus(false);
		result.setErrorCode(errorCode);
		result.setMessage(ErroeMessage);
		result.setData(data);

		return result;
	}

	/**
	 * 
	 * 批量删除委托设置
	 * 
	 * @param delegateSettingIds
	 * 
	 */
	@ApiPostMapping(value = "deleteDelegateSettings", desc = "批量删除委托设置")
	public CustomApiResult<Map> deleteDelegateSettings(@ApiParam("委托ID") List<Long> delegateSettingIds) {

		// 权限判断
		if (!WfPermUtils.canDeleteDelegateSetting("api_v2")) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(),
					TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}

		// 参数校验
		if (WfUtils.isEmptyForCollection(delegateSettingIds)) {
			return CustomApiResult.fail(TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getCode(),
					TaskErrorCodeEnum.PARAMS_CHECK_ERROR.getDesc());
		}

		// 批量删除委托设置
		WorkflowService workflowService = ((WorkflowService) ServiceFactory.getService("WorkflowService"));
		try {
			// Any exception during deletion becomes DELEGATESETTING_DELETEERROR. The deletion is
			// all-or-nothing from the caller's point of view.
			workflowService.getManagementService().deleteDelegateSettings(delegateSettingIds);
		} catch (Exception e) {
			return CustomApiResult.fail(TaskErrorCodeEnum.DELEGATESETTING_DELETEERROR.getCode(),
					TaskErrorCodeEnum.DELEGATESETTING_DELETEERROR.getDesc());
		}

		// The delete call returns nothing. So the success count and ids simply echo the input
		// list; for example, [7, 9] yields successCount 2.
		JSONObject result = new JSONObject();
		result.put("successCount", delegateSettingIds.size());
		result.put("successIds", delegateSettingIds);

		return CustomApiResult.success(result);
	}

}
