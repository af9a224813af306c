/*
 * Fires a business event subscription through the event service's triggerEventSubscribe operation.
 * The caller needs the trigger-event API permission before any parameter is read. The data
 * parameter is serialized to JSON whatever its type. A TriggerEventResult of type fail is rethrown
 * as a KDException, so it leaves through the same ApiResult.ex path as service errors.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.bec.engine.pojo.TriggerEventResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

public class TriggerEventApiService extends AbstractWorkflowApiService {
    public TriggerEventApiService() {
    }

    public ApiResult doCustomService(Map<String, Object> paramHashMap) {
        if (!WfPermUtils.hasTrigEventPerm("api_v1")) {
            // This failure carries the PERMISSION_DENIED code and description, unlike the
            // localized-message failures below.
            return ApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getDesc(), TaskErrorCodeEnum.PERMISSION_DENIED.getCode());
        } else if (!WfUtils.isEmptyString(paramHashMap.get("eventNumber")) && !WfUtils.isEmptyString(paramHashMap.get("data"))) {
            this.assertInServiceAndLog("TriggerEventApiService", paramHashMap);

            String eventNumber;
            String data;
            try {
                eventNumber = paramHashMap.get("eventNumber").toString();
                // data may be a map, a list or a scalar; it is passed on as a JSON string.
                data = SerializationUtils.toJsonString(paramHashMap.get("data"));
            } catch (Exception e) {
                return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "TriggerEventApiService_1", "bos-wf-engine"));
            }

            try {
                Object result = this.invokeBOSService("IEventService", "triggerEventSubscribe", new Object[]{eventNumber, data});
                // Results that are not a TriggerEventResult, including null, count as success.
                if (result instanceof TriggerEventResult) {
                    TriggerEventResult eret = (TriggerEventResult)result;
                    if ("fail".equals(eret.getType())) {
                        this.logger.debug(String.format("trigger evt[%s] error! %s", eventNumber, eret.getDesc()));
                        if (eret.getThrowable() != null) {
                            // The original throwable is kept as the cause when present, and
                            // eventNumber is the message argument in both cases. Throwing inside
                            // the try sends the exception to the catch below, so the caller
                            // receives ApiResult.ex.
                            throw new KDException(eret.getThrowable(), new ErrorCode("triggerEventSubscribeError", eret.getDesc()), new Object[]{eventNumber});
                        }

                        throw new KDException(new ErrorCode("triggerEventSubscribeError", eret.getDesc()), new Object[]{eventNumber});
                    }
                }

                return ApiResult.success("triggerEventSubscribe sucesss");
            } catch (KDException e) {
                return ApiResult.ex(e);
            }
        } else {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "TriggerEventApiService_0", "bos-wf-engine"));
        }
    }
}
