/*
 * Returns the precomputation record of one process instance. The caller must hold execution query
 * permission under api_v1 before the procInstId parameter is even examined. The id is then logged,
 * parsed and checked against the historical process-instance entity before the remote
 * getPreComputorRecord call.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/**
 * @Description 获取流程实例的预计算记录接口
 */
public class GetPreComputorRecordApiService extends AbstractWorkflowApiService {
	
	public static final String PROCINSTID = "procInstId";

	@Override
	public ApiResult doCustomService(Map<String, Object> map) {
		
		// 校验流程实例的查询权限
		if (!WfPermUtils.hasExecutionQueryPerm("api_v1")) {
			return ApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getDesc(), TaskErrorCodeEnum.PERMISSION_DENIED.getCode());
		}
		// The null checks run before the cast, so a missing map or key fails cleanly; the value
		// itself is read as a String.
		if (map == null || map.get(PROCINSTID) == null || WfUtils.isEmpty((String) map.get(PROCINSTID))) {
			return ApiResult.fail(WFMultiLangConstants.getParamsErrorName());
		}

		assertInServiceAndLog("GetPreComputorRecord", map);

		try {

			Long procinstId = Long.parseLong((String) map.get(PROCINSTID));
			// Existence is tested against wf_hiprocinst, so any process instance recorded there
			// passes, whatever its state.
			boolean exists = QueryServiceHelper.exists("wf_hiprocinst", procinstId);
			if (!exists) {
				// The parsed id replaces the %s placeholder of the localized text, e.g.
				// "流程实例(1001)不存在…".
				return ApiResult.fail(
						String.format(ResManager.loadKDString("流程实例(%s)不存在，请检查参数是否正确。", "GetPreComputorRecordApiService_0", "bos-wf-engine", new Object[0]), procinstId));
			}

			Object preComputorRecord = invokeBOSService("IWorkflowService", "getPreComputorRecord", procinstId);
			return ApiResult.success(preComputorRecord);
		}
		catch (KDException ex) {
			return ApiResult.ex(ex);
		}

	}

}
