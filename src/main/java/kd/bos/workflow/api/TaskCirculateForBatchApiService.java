/*
 * Circulates several tasks at once on behalf of a sender. Each call first resets four instance
 * fields. getValidateMsg then checks the required keys in a fixed order, and through
 * validateMapValue it parses them into those fields as a side effect. The permission checks and
 * the IWorkflowService.taskCirculateForBatch call afterwards read only those fields, never the
 * map, so validation must complete before they run.
 */
package kd.bos.workflow.api;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * 对应IWorkflowService服务的taskCirculateForBatch方法，提供任务批量传阅操作。
 */
public class TaskCirculateForBatchApiService extends AbstractWorkflowApiService {

    /**
     * Input map keys; each also names the parameter in the "empty" error message.
     */
    private static final String TASKIDS = "taskIds";//待办id
    private static final String CIRCULATIONUSERIDS = "circulationUserIds";//传阅人id
    private static final String SENDERUSERID = "senderUserId";//发送方id
    private static final String CIRCULATIONMSG = "circulationMsg";//传阅意见
    
    /**
     * Per-call state. These fields are reset at the start of doCustomService and filled while
     * validating.
     */
    private List<Long> taskIds;//待办id
    private List<Long> circulationUserIds;//传阅人id
    private Long senderUserId;//发送方id
    private ILocaleString circulationMsg;//传阅意见
    
    public TaskCirculateForBatchApiService() {
        
    }


    public ApiResult doCustomService(Map<String, Object> map) {
        assertInServiceAndLog("kd.bos.workflow.api.TaskCirculateForBatchApiService map：", map);
        // The resets must come before validation, because validateMapValue appends to these lists.
        // Without them, ids from an earlier call on the same instance would accumulate.
        taskIds = new ArrayList<Long>();
        circulationUserIds = new ArrayList<Long>();
        senderUserId = 0L;
        circulationMsg = new LocaleString();
        //校验
        String validateMsg;
        // Only NumberFormatException is mapped to a format error here. For example, taskIds "1,a"
        // fails at Long.valueOf("a").
        try {
            validateMsg = getValidateMsg(map);
        } catch (NumberFormatException nfe) {
            return ApiResult.fail(
                    ResManager.loadKDString("参数格式错误，请检查。", "TaskCirculateForBatchApiService_4", "bos-wf-engine", new Object[0]));
        }
        // A non-empty message names the first key that failed; null means all four were parsed.
        if(null != validateMsg && !validateMsg.isEmpty()) {
            return ApiResult.fail(
                    validateMsg);
        }
        
        try {
            if(WfPermUtils.isNeedCheckApiPer("api_v1")) {
                //校验发起人是不是待办干系人
                boolean isRelation = WfPermUtils.isTaskRelationship(taskIds, senderUserId);
                if (!isRelation) {
                    return ApiResult.fail(
                            ResManager.loadKDString("senderUserID不是任务干系人，不能进行批量传阅。", "TaskCirculateForBatchApiService_2", "bos-wf-engine", new Object[0]));
                }
                //校验处理权限；本人或有处理权限者可以处理他人待办
                if(senderUserId != RequestContext.get().getCurrUserId()
                        && !WfPermUtils.hasTaskHandlerPerm("api_v1")) {
                    return ApiResult.fail(
                            ResManager.loadKDString("您没有“待办任务”的“处理”权限，且不是任务干系人或非本人操作，不能进行批量传阅。", "TaskCirculateForBatchApiService_3", "bos-wf-engine", new Object[0]));
                }
            }
            
            Object taskCirculateForBatchInfo = invokeBOSService("IWorkflowService", "taskCirculateForBatch"
                    , taskIds, circulationUserIds, senderUserId, circulationMsg);
            return ApiResult.success(taskCirculateForBatchInfo);
        } catch (KDException kde) {
            return ApiResult.ex(kde);
        }
    }

    /**
     * 获取校验信息
     */
    private String getValidateMsg(Map<String, Object> map) {
        // Keys are checked in the order taskIds, circulationUserIds, senderUserId, circulationMsg,
        // and checking stops at the first failure. Fields for the later keys keep their reset
        // values.
        String validateMsg = null;
        String key = null;
        if (null == map || map.isEmpty()) {
            return ResManager.loadKDString("传入的参数map为空，请检查。", "TaskCirculateForBatchApiService_0", "bos-wf-engine", new Object[0]);
        }
        // 校验待办id
        key = TASKIDS;
        validateMsg = validateMapValue(map, key);
        if (null != validateMsg) {
            return validateMsg;
        }
        // 校验传阅人id
        key = CIRCULATIONUSERIDS;
        validateMsg = validateMapValue(map, key);
        if (null != validateMsg) {
            return validateMsg;
        }
        // 校验发起人id
        key = SENDERUSERID;
        validateMsg = validateMapValue(map, key);
        if (null != validateMsg) {
            return validateMsg;
        }
        // 校验传阅意见
        key = CIRCULATIONMSG;
        validateMsg = validateMapValue(map, key);
        if (null != validateMsg) {
            return validateMsg;
        }
        return null;
    }

    /**
     * 公共校验方法
     *
     * @param map Map
     * @param key String
     * @return String
     */
    private String validateMapValue(Map<String, Object> map, String key) {
        // Returns null on success and a user-facing message when the value is missing. Any other
        // parse error is thrown to the caller.
        Object valueObj = map.get(key);
        if (WfUtils.isEmptyString(valueObj)) {
            return String.format(ResManager.loadKDString("参数“%s”为空，请检查。", "TaskCirculateForBatchApiService_1", "bos-wf-engine", new Object[0]), key);
        }
        if(SENDERUSERID.equals(key)) {
            // A non-numeric sender id throws NumberFormatException, which doCustomService reports
            // as a format error.
            senderUserId = Long.valueOf(valueObj.toString());
        }else if(CIRCULATIONMSG.equals(key)){
            // JSON is detected by WfUtils.isJSONFormat, not by checking for braces.
            if(WfUtils.isJSONFormat(valueObj)) {
                JSONObject circulatMsg = (JSONObject)JSONObject.parse(valueObj.toString());
                circulationMsg = WfMultiLangUtils.getMultiLangValue(circulatMsg);
            }else {
                circulationMsg = WfUtils.getMultiLangValue(valueObj.toString());
            }
        }else {
            // Empty pieces are skipped, so "1,,2" yields [1, 2]. An input like "," splits into no
            // pieces and is reported as empty. A piece with a space, such as " 2", throws
            // NumberFormatException.
            String[] valueStrs = valueObj.toString().split(",");
            if (null == valueStrs || 0 == valueStrs.length) {
                return String.format(ResManager.loadKDString("参数“%s”为空，请检查。", "TaskCirculateForBatchApiService_1", "bos-wf-engine", new Object[0]), key);
            }
            for (String valueStr : valueStrs) {
                if (null == valueStr || valueStr.isEmpty()) {
                    continue;
                } else if (TASKIDS.equals(key)) {
                    taskIds.add(Long.valueOf(valueStr));
                } else if (CIRCULATIONUSERIDS.equals(key)) {
                    circulationUserIds.add(Long.valueOf(valueStr));
                }
            }
        }
        
        return null;
    }
    
}
