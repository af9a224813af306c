/*
 * Completes a single workflow task identified by taskId on behalf of an approver, using the
 * decision option number and audit message from the request. It first checks that the three
 * required parameters are present. It then picks the approver from userNumber, then the userId
 * parameter, then the login context, and converts the inputs. When API permission checking is on,
 * it applies the participant and handler checks before handing the call to the IWorkflowService
 * completeTask service. Parameter and permission problems come back as fail results, and a
 * KDException from the service becomes ApiResult.ex.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

public class CompleteTaskApiService extends AbstractWorkflowApiService {

	/**
	 * userId参数，用于指定审批人；如果不传userId或为空，则使用当前系统登录上下文中的userId
	 */
	public static final String USERID = "userId";

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {

		// taskId only has to be non-null here; whether it is numeric is checked at the parse step
		// below, which returns a separate format error.
		if (WfUtils.isEmptyString(params.get("decOptionNumber")) || WfUtils.isEmptyString(params.get("auditMessage"))
				|| params.get("taskId") == null) {
			return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "CompleteTaskApiService_1", "bos-wf-engine"));
		}
		assertInServiceAndLog("getTaskCountByType", params);

		// 获取参数
		Long userId = Long.parseLong(RequestContext.get().getUserId());

		// A userNumber that maps to a user wins. If it maps to nothing, a non-empty userId
		// parameter is tried, and otherwise the context user stays. For example, an unknown
		// userNumber together with userId "100" gives 100, provided that user exists.
		if (params.get("userNumber") != null) {
			String userNum = String.valueOf(params.get("userNumber"));
			Long returnUserId = getUserIdByNumber(userNum);
			if (returnUserId != null) {
				userId = returnUserId;
			} else {
				if (WfUtils.isNotEmptyString(params.get(USERID))) {
					userId = getUserId(params);
				}
			}
		} else {
			if (WfUtils.isNotEmptyString(params.get(USERID))) {
				userId = getUserId(params);
			}
		}

		String decOptionNumber;
		String auditMessage;
		Long taskId;
		try {
			decOptionNumber = params.get("decOptionNumber").toString();
			auditMessage = params.get("auditMessage").toString();
			taskId = Long.parseLong(params.get("taskId").toString());
		} catch (Exception e) {
			return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "CompleteTaskApiService_2", "bos-wf-engine"));
		}

		try {
			// The participant check comes first, so a non-participant is rejected even if the
			// caller holds the handler permission. The handler permission is then needed only when
			// acting for someone other than the current operator.
			if (WfPermUtils.isNeedCheckApiPer("api_v1")) {
				// 检查userId 是否为任务参与人,优先判断
				boolean isParticipant = WfPermUtils.isTaskParticipantByType(taskId, userId, "participant");
				if (!isParticipant) {
					return ApiResult.fail(ResManager.loadKDString("userId不是任务参与人，无权审批任务。", "CompleteTaskApiService_3", "bos-wf-engine"));
				}
				// 检查当前操作员是否有待办任务“处理”权限、检查userId是否为操作员自身，如非自身，必须具有“处理”权限，至此两个条件需同时满足
				if (userId.longValue() != RequestContext.get().getCurrUserId()
						&& !WfPermUtils.hasTaskHandlerPerm("api_v1")) {
					return ApiResult.fail(ResManager.loadKDString("您没有“待办任务”的“处理”权限，且不是任务参与人或非本人操作，不能审批任务。", "CompleteTaskApiService_4", "bos-wf-engine"));
				}
			}
			invokeBOSService("IWorkflowService", "completeTask", taskId, userId, decOptionNumber, auditMessage);
			return ApiResult.success("completeTask sucesss");
		} catch (KDException e) {
			return ApiResult.ex(e);
		}
	}

	// userId对应的用户必须存在，才能替换：当前系统登录上下文中的userId，即为默认值；当前调用api的用户
	public Long getUserId(final Map<String, Object> params) {

		// Starts from the logged-in user, so a userId that has no bos_user record leaves the
		// caller as the approver instead of failing.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		Long parameterUserId = Long.valueOf(String.valueOf(params.get(GetApplyedProcessAssistantApiService.USERID)));
		Boolean userExist = QueryServiceHelper.exists("bos_user", parameterUserId);
		if (userExist) {
			userId = parameterUserId;
		}

		return userId;
	}

}
