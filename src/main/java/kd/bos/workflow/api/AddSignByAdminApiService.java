/*
 * Handles an administrator request to add extra signers to an activity of a process instance. It
 * checks the add-sign permission, requires procinstId, activityId and addSignInfo, logs the call,
 * then parses addSignInfo (a map or a JSON string) into an AddSignInfo. Any error while parsing
 * becomes one generic parameter-format failure. The parsed values go to IWorkflowService
 * addSignByAdmin on the bos app, and its return value is wrapped in a success result.
 */
package kd.bos.workflow.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.exception.TaskErrorCodeEnum;

/*
 * 管理员后台处理流程加签
 */
public class AddSignByAdminApiService extends AbstractWorkflowApiService {
    /**
     * Request keys; the addSignInfo value carries userIds, addSignType, addSignMsg,
     * addSignDealType, yzjType and allowAddSign.
     */
    private static final String PROCINSTID = "procinstId";
    private static final String ACTIVITYID = "activityId";
    private static final String ADDSIGNINFO = "addSignInfo";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Permission is checked first, so a caller without it gets PERMISSION_DENIED even when
        // parameters are also missing.
        if (!WfPermUtils.hasProcessAddSignPerm("api_v1")) {
            return ApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getDesc(),
                    TaskErrorCodeEnum.PERMISSION_DENIED.getCode());
        }
        if (WfUtils.isEmptyString(params.get(PROCINSTID)) || WfUtils.isEmptyString(params.get(ACTIVITYID))
                || WfUtils.isEmptyString(params.get(ADDSIGNINFO))) {
            return ApiResult.fail(WFMultiLangConstants.getParamsErrorName());
        }
        // Throws if the workflow engine cannot run; it is not caught here, so it leaves
        // doCustomService as an exception.
        assertInServiceAndLog("AddSignByAdmin", params);

        Long procinstId = null;
        String activityId = null;
        AddSignInfo addSignInfo = new AddSignInfo();
        // Any exception in this block, including a ClassCastException from the casts below,
        // becomes the same format-error result.
        try {
            procinstId = Long.parseLong(params.get(PROCINSTID).toString());
            activityId = params.get(ACTIVITYID).toString();
            LinkedHashMap<String, Object> addSignInfoMap = new LinkedHashMap<>();
            // A Map value is cast to LinkedHashMap and a String value is parsed as JSON. Any other
            // type leaves the empty map, and reading userIds from it then throws, which gives the
            // format-error result.
            if (params.get(ADDSIGNINFO) instanceof Map) {
                addSignInfoMap = (LinkedHashMap<String, Object>) params.get(ADDSIGNINFO);
            } else if (params.get(ADDSIGNINFO) instanceof String) {
                addSignInfoMap = (LinkedHashMap<String, Object>) SerializationUtils.fromJsonString(((String)params.get(ADDSIGNINFO)), Map.class);
            }
            // userIds is read as comma-separated text with spaces removed; for example, "101, 102"
            // becomes [101L, 102L].
            String[] userIdsArr = addSignInfoMap.get("userIds").toString().replace(" ", "").split(",");
            List<Long> userIds = Stream.of(userIdsArr).map(userId -> Long.parseLong(userId)).collect(Collectors.toList());
            String addSignType = (String)addSignInfoMap.get("addSignType");
            LocaleString addSingMsg = new LocaleString();
            Object addSignMsg = addSignInfoMap.get("addSignMsg");
            // When addSignMsg is a map, it is read per supported language name, and a missing
            // language gives null. A plain string becomes a LocaleString from that text. Any other
            // value leaves the message empty.
            if (addSignMsg instanceof Map) {
                LinkedHashMap<String, Object> addSignMsgMap = (LinkedHashMap<String, Object>)addSignMsg;
                for (Lang lang : WfUtils.getSupportLangs()) {
                    addSingMsg.put(lang.name(), (String)addSignMsgMap.get(lang.name()));
                }
            } else if (addSignMsg instanceof String) {
                addSingMsg = new LocaleString(addSignMsg.toString());
            }
            String addSignDealType = (String)addSignInfoMap.get("addSignDealType");
            String yzjType = (String)addSignInfoMap.get("yzjType");
            Boolean isAllowAddSign = null;
            Object allowAddSign = addSignInfoMap.get("allowAddSign");
            // The text true or false, in any case, is parsed; any other value is cast to Boolean,
            // so null stays null.
            if (allowAddSign != null && ("true".equalsIgnoreCase(allowAddSign.toString())
                    || "false".equalsIgnoreCase(allowAddSign.toString()))) {
                isAllowAddSign = Boolean.parseBoolean(addSignInfoMap.get("allowAddSign").toString());
            }else {
                isAllowAddSign = (Boolean)allowAddSign;
            }
            addSignInfo.setUserIds(userIds);
            addSignInfo.setAddSignDealType(addSignDealType);
            addSignInfo.setAddSingMsg(addSingMsg);
            addSignInfo.setAddSignType(addSignType);
            addSignInfo.setAllowAddSign(isAllowAddSign);
            addSignInfo.setYzjType(yzjType);
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "AddSignByAdminApiService_1", "bos-wf-engine", new Object[0]));
        }
        // Only a KDException from the remote call becomes an error result; other exceptions
        // propagate.
        try {
            Object taskResult =
                    invokeBOSService("IWorkflowService", "addSignByAdmin", procinstId, activityId, addSignInfo);
            return ApiResult.success(taskResult);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }

}
