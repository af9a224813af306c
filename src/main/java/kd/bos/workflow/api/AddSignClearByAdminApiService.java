/*
 * Handles an administrator request to clear the extra signers added to an activity of a process
 * instance. It reuses the add-sign permission check, requires procinstId and activityId, and logs
 * the call. It then parses the instance id as a long and passes both values to IWorkflowService
 * addSignClearByAdmin on the bos app, wrapping the return value as success.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/*
 * 管理员后台处理流程撤销加签
 */
public class AddSignClearByAdminApiService extends AbstractWorkflowApiService {
    private static final String PROCINSTID = "procinstId";
    private static final String ACTIVITYID = "activityId";
    
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!WfPermUtils.hasProcessAddSignPerm("api_v1")) {
            return ApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getDesc(),
                    TaskErrorCodeEnum.PERMISSION_DENIED.getCode());
        }
        if (WfUtils.isEmptyString(params.get(PROCINSTID)) || WfUtils.isEmptyString(params.get(ACTIVITYID))) {
            return ApiResult.fail(WFMultiLangConstants.getParamsErrorName());
        }
        assertInServiceAndLog("AddSignClearByAdmin", params);

        Long procinstId = null;
        String activityId = null;
        try {
            // A non-numeric procinstId such as "abc" throws NumberFormatException here and yields
            // the format-error result instead of reaching the service.
            procinstId = Long.parseLong(params.get(PROCINSTID).toString());
            activityId = params.get(ACTIVITYID).toString();
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "AddSignClearByAdminApiService_1", "bos-wf-engine", new Object[0]));
        }
        try {
            Object taskResult =
                    invokeBOSService("IWorkflowService", "addSignClearByAdmin", procinstId, activityId);
            return ApiResult.success(taskResult);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }

}
