/*
 * Pages through the in-progress applications started by a user. start and limit are validated
 * first: both must be non-negative and limit at most 10000. The target user comes from userId,
 * then userid, then the login context, and querying for anyone other than the current operator
 * needs the in-progress application query permission for that user. Optional subject and entity
 * name filters go into a string map, which is passed with start, limit and the user id to
 * IWorkflowService getApplyTasksByStartId.
 */
package kd.bos.workflow.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

public class GetApplyTasksApiService extends AbstractWorkflowApiService {

	public static final String SUBJECT = "subject";

	public static final String ENTITYNAME = "entityName";

	public static final String START = "start";

	public static final String LIMIT = "limit";

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		// The checks run left to right, so a null start or limit stops the check before any
		// parsing; a limit of 10000 passes and 10001 fails.
		if (params.get(START) == null || Integer.parseInt(String.valueOf(params.get(START))) < 0 || params.get(LIMIT) == null || Integer.parseInt(String.valueOf(params.get(LIMIT))) < 0
				|| Integer.parseInt(String.valueOf(params.get(LIMIT))) > 10000) {
			return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetApplyTasksApiService_1", "bos-wf-engine"));
		}
		assertInServiceAndLog("getApplyTasksByStartId", params);

		Map<String, String> sqlParamMap = new HashMap<String, String>();

		String userId;
		int start;
		int limit;


		// Any exception in this block, such as a non-numeric userId or start, becomes the
		// parameter format error.
		try {
			if (WfUtils.isNotEmptyString(params.get(GetApplyedProcessAssistantApiService.USERID)))
				userId = params.get(GetApplyedProcessAssistantApiService.USERID).toString();
			else if (WfUtils.isNotEmptyString(params.get(GetApplyedProcessAssistantApiService.USERIDLOWER)))
				userId = params.get(GetApplyedProcessAssistantApiService.USERIDLOWER).toString();
			else
				userId = RequestContext.get().getUserId();
			// Permission is checked per target user, so the same caller may be allowed for one
			// userId and refused for another.
			if (RequestContext.get().getCurrUserId() != Long.parseLong(userId)
					&& !WfPermUtils.hasToHandlerProcessQueryPerm("api_v1", Long.valueOf(Long.parseLong(userId)))) {
				return ApiResult.fail(ResManager.loadKDString("当前调用人不具备在办申请查询权限或不属于用户授权的组织，请检查。", "GetApplyTasksApiService_3", "bos-wf-engine"));
			}
			start = Integer.parseInt(params.get(START).toString());
			limit = Integer.parseInt(params.get(LIMIT).toString());

			// A missing filter becomes an empty string, not an absent key, so subject and
			// entityName are always present in sqlParamMap.
			String subject = WfUtils.isEmptyString(params.get(SUBJECT)) ? "" : params.get(SUBJECT).toString();

			String entityName;
			if (WfUtils.isNotEmptyString(params.get(ENTITYNAME)))
				entityName = params.get(ENTITYNAME).toString();
			else if (WfUtils.isNotEmptyString(params.get(GetApplyedProcessAssistantApiService.ENTITYNAMELOWER)))
				entityName = params.get(GetApplyedProcessAssistantApiService.ENTITYNAMELOWER).toString();
			else
				entityName = "";

			sqlParamMap.put("subject", subject);
			sqlParamMap.put("entityName", entityName);
		} catch (Exception e) {
			return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetApplyTasksApiService_2", "bos-wf-engine"));
		}
		try {
			Object tasks = invokeBOSService("IWorkflowService", "getApplyTasksByStartId", start, limit, userId, sqlParamMap);
			return ApiResult.success(tasks);
		} catch (KDException e) {
			return ApiResult.ex(e);
		}
	}

}
