/*
 * Checks processInstanceId and reminderMsg, then asks the workflow service's taskReminders
 * operation to send the reminder text for that process instance. Each missing or malformed
 * parameter gets its own localized fail message. A KDException from the remote call becomes
 * ApiResult.ex.
 */
package kd.bos.workflow.api;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;

public class TaskRemindersApiService extends AbstractWorkflowApiService {
    private static final String PROCESSINSTANCEID = "processInstanceId";
    private static final String REMINDERMSG = "reminderMsg";

    public TaskRemindersApiService() {
    }

    public ApiResult doCustomService(Map<String, Object> map) {
        Object processInstanceIdObj = map.get(PROCESSINSTANCEID);
        if (WfUtils.isEmptyString(processInstanceIdObj)) {
            return ApiResult.fail(ResManager.loadKDString("参数“processInstanceID”不能为空。", "TaskRemindersApiService_0", "bos-wf-engine"));
        } else {
            Long processInstanceId = null;

            try {
                // Long.valueOf accepts only a plain decimal long string, so "12.0" or "abc" fails
                // here with the type message.
                processInstanceId = Long.valueOf(processInstanceIdObj.toString());
            } catch (Exception e) {
                return ApiResult.fail(ResManager.loadKDString("参数“processInstanceID”必须是Long类型。", "TaskRemindersApiService_1", "bos-wf-engine"));
            }

            Object reminderMsgObj = map.get(REMINDERMSG);
            if (WfUtils.isEmptyString(reminderMsgObj)) {
                return ApiResult.fail(ResManager.loadKDString("参数“reminderMsg”不能为空。", "TaskRemindersApiService_2", "bos-wf-engine"));
            } else {
                // Logging and the service assertion run only once both parameters are valid.
                this.assertInServiceAndLog("taskReminders", map);

                try {
                    // The raw message text is wrapped as a LocaleString before being passed on.
                    ILocaleString reminderMsg = new LocaleString(reminderMsgObj.toString());
                    Object taskRemindersInfo = this.invokeBOSService("IWorkflowService", "taskReminders", new Object[]{processInstanceId, reminderMsg});
                    return ApiResult.success(taskRemindersInfo);
                } catch (KDException e) {
                    return ApiResult.ex(e);
                }
            }
        }
    }
}
