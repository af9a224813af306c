/*
 * Lists the processes usable for a business object and an operation. The permission check comes
 * first and does not depend on isNeedCheckApiPer. Then entityNumber, operation and businessKey
 * must all be present. The key and entity number are resolved to a business object with
 * findBusinessObject, and that object and the operation go to getEnabledProcesses. Only a
 * KDException from that step is turned into an exception result.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/**
 * 根据单据主键、实体编码和操作获取可用的流程
 */
public class GetEnabledProcessesApiService extends AbstractWorkflowApiService {

    /*
     * 入参列表
     */
    public static final String PROCINSTID = "procInstId";
    private static final String ENTITYNUMBER = "entityNumber";
    private static final String OPERATION = "operation";
    private static final String BUSINESSKEY = "businessKey";

    /**
     * @param customParams REST接口的入参
     * @return ApiResult 返回值
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> customParams) {

        if (!WfPermUtils.hasProcessQueryPerm("api_v1")) {

            return ApiResult.fail(TaskErrorCodeEnum.USER_DONT_HAVE_PERMISSION.getDesc(), TaskErrorCodeEnum
                    .USER_DONT_HAVE_PERMISSION.getCode());
        }

        // Null params are tested first, so the get calls that follow cannot hit a null map.
        if (customParams == null || WfUtils.isEmpty((String) customParams.get(ENTITYNUMBER)) || WfUtils.isEmpty(
                (String) customParams.get(OPERATION)) || WfUtils.isEmpty((String) customParams.get(BUSINESSKEY))) {
            return ApiResult.fail(WFMultiLangConstants.getParamsErrorName());
        }
        //接入服务调用检查
        assertInServiceAndLog("GetEnabledProcesses", customParams);
        try {
            String entityNumber = (String) customParams.get(ENTITYNUMBER);
            String operation = (String) customParams.get(OPERATION);
            String businessKey = (String) customParams.get(BUSINESSKEY);

            // The resolved business object, not the raw key string, is what the service receives.
            Object result = invokeBOSService("IWorkflowService", "getEnabledProcesses",
                    WfUtils.findBusinessObject(businessKey, entityNumber),
                    operation);
            return ApiResult.success(result);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
