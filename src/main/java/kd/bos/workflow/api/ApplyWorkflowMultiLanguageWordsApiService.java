/*
 * Applies multi-language words to a workflow. It validates the request map, asserts and logs the
 * call, then forwards the whole map to the applyWorkflowMultiLanguageWords method of the BOS
 * IWorkflowService.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;

public class ApplyWorkflowMultiLanguageWordsApiService extends AbstractWorkflowApiService{

	@SuppressWarnings("rawtypes")
	@Override
	public ApiResult doCustomService(Map<String, Object> mutiLangDatas) {
		// processId and mulLangInfo must be non-null and lang non-empty. Otherwise it fails before
		// any service call. A KDException from the invocation becomes ApiResult.ex.
		if(mutiLangDatas.get("processId") == null || WfUtils.isEmptyString(mutiLangDatas.get("lang"))||mutiLangDatas.get("mulLangInfo") == null){
			return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "ApplyWorkflowMultiLanguageWordsApiService_1", "bos-wf-engine", new Object[0]));
		}
		assertInServiceAndLog("applyWorkflowMultiLanguageWords", mutiLangDatas);
		try {
			invokeBOSService("IWorkflowService", "applyWorkflowMultiLanguageWords", mutiLangDatas);
			return ApiResult.success("applyWorkflowMultiLanguageWords sucesss");
		} catch(KDException ex) {
			return ApiResult.ex(ex);
		}
		
	}

}
