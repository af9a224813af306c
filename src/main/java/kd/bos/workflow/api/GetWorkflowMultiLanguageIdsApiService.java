/*
 * Looks up the workflow multilingual resource ids of one application. applicationId is required
 * and logged, then passed as a string to the remote getWorkflowMultiLanguageIdsByAppId call. An
 * empty value yields the parameter-error result, and a KDException from the remote call is wrapped
 * by ApiResult.ex.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;

/**
 * 通过应用id获取工作流多语言资源id
 */
public class GetWorkflowMultiLanguageIdsApiService extends AbstractWorkflowApiService {

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {
        if (WfUtils.isEmptyString(map.get("applicationId"))) {
            return ApiResult
                    .fail(ResManager.loadKDString("参数错误，请检查。", "GetWorkflowMultiLanguageIdsApiService_1", "bos-wf-engine", new Object[0]));
        }

        assertInServiceAndLog("getWorkflowMultiLanguageIdsByAppId", map);

        String applicationId;

        try {
            // The id is kept as text, not parsed as a number, so any non-empty value is forwarded
            // unchanged.
            applicationId = map.get("applicationId").toString();
        } catch (final Exception e) {
            return ApiResult
                    .fail(ResManager.loadKDString("参数格式错误，请检查。", "GetWorkflowMultiLanguageIdsApiService_2", "bos-wf-engine", new Object[0]));
        }

        try {
            // The remote result is returned as it is, with no check that ids were found.
            final Object ids = invokeBOSService("IWorkflowService", "getWorkflowMultiLanguageIdsByAppId",
                    applicationId);
            return ApiResult.success(ids);
        } catch (final KDException e) {
            return ApiResult.ex(e);
        }
    }

}
