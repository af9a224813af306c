/*
 * Validates the input, logs the call, then passes the whole input map unchanged to
 * IWorkflowService.makeWorkflowMultiLanguagePackage and wraps what it returns as a success result.
 * A KDException from that call becomes an exception result rather than propagating.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;

/**
 * 根据多语言数据和语种标识，制作该语种的多语言包
 *
 */
public class MakeWorkflowMultiLanguagePackageApiService  extends AbstractWorkflowApiService{

    public ApiResult doCustomService(Map<String, Object> mutiLangDatas) {
        // The map itself must be non-null. processId and mulLangInfo only have to be non-null, so
        // a value of any type passes, while lang must also pass WfUtils.isEmptyString.
        if(mutiLangDatas.get("processId")==null||WfUtils.isEmptyString(mutiLangDatas.get("lang"))||mutiLangDatas.get("mulLangInfo")==null){
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。","MakeWorkflowMultiLanguagePackageApiService_1", "bos-wf-engine", new Object[0]));
        }
        assertInServiceAndLog("makeWorkflowMultiLanguagePackage", mutiLangDatas);
        try {
            Object data = invokeBOSService("IWorkflowService", "makeWorkflowMultiLanguagePackage", mutiLangDatas);
            return ApiResult.success(data);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
