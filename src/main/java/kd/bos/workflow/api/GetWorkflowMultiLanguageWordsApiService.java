/*
 * Fetches the multilingual strings stored under one resource id. resourceId is required, logged,
 * and must parse as a Long. It is then passed to the remote getWorkflowMultiLanguageWords call,
 * whose result is returned unchanged.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;

/**
 * 通过多语言id获取多语言string信息
 */
public class GetWorkflowMultiLanguageWordsApiService extends AbstractWorkflowApiService {

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {

        if (WfUtils.isEmptyString(map.get("resourceId"))) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetWorkflowMultiLanguageWordsApiService_1", "bos-wf-engine", new Object[0]));
        }

        assertInServiceAndLog("getWorkflowMultiLanguageWords", map);

        Long resourceId;

        try {
            // Text such as "12x" makes Long.valueOf throw, which gives the format-error result
            // instead of a remote call.
            resourceId = Long.valueOf(map.get("resourceId").toString());
        } catch (final Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetWorkflowMultiLanguageWordsApiService_2", "bos-wf-engine", new Object[0]));
        }

        try {
            // A KDException raised remotely is returned through ApiResult.ex; other exceptions are
            // not caught here.
            final Object data = invokeBOSService("IWorkflowService", "getWorkflowMultiLanguageWords", resourceId);
            return ApiResult.success(data);
        } catch (final KDException e) {
            return ApiResult.ex(e);
        }
    }

}
