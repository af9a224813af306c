/*
 * Answers whether a process definition exists for an entity number by forwarding the number to
 * IWorkflowService existProcDefByEntityNumber and returning its result unchanged. The process
 * query permission is checked before any parameter, so a caller without it gets PERMISSION_DENIED
 * even when entityNumber is missing.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

public class ExistProcDefByEntityNumberApiService extends AbstractWorkflowApiService {

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		// api权限控制
		if (!WfPermUtils.hasProcessQueryPerm("api_v1")) {
			return ApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getDesc(), TaskErrorCodeEnum.PERMISSION_DENIED.getCode());
		}
		if (WfUtils.isEmptyString(params.get("entityNumber"))) {
			return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetTaskCountApiService_1_1", "bos-wf-engine"));
		}
		assertInServiceAndLog("procdefIsexistsByEntityNumber", params);

		String entityNumber;
		try {
			entityNumber = params.get("entityNumber").toString();
		} catch (Exception e) {
			return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetTaskCountApiService_2_1", "bos-wf-engine"));
		}
		try {
			// The returned object is passed through without conversion, so the payload has
			// whatever shape the service returns.
			Object procdefIsexist = invokeBOSService("IWorkflowService", "existProcDefByEntityNumber", entityNumber);
			return ApiResult.success(procdefIsexist);
		} catch (KDException e) {
			return ApiResult.ex(e);
		}
	}
}
