/*
 * Pages through the handled tasks of a user. The start and limit values are range-checked, and the
 * call is passed to assertInServiceAndLog. The target user comes from the parameters or the
 * current request. Querying another user needs handled-task query permission for that user.
 * Optional filters are collected into a string map, a sort clause is built, and everything goes to
 * getHandledTasksByUserId. Any parse failure in between gives the format error.
 */
package kd.bos.workflow.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 *查询已办任务
 */
public class GetHandledTasksApiService extends AbstractWorkflowApiService {

    public final static String SUBJECT = "subject";
    public final static String BILLNO = "billno";
    public final static String ENTITYNAME = "entityName";
    public final static String TERMINALTYPE = "terminalType";

    public final static String START = "start";
    public final static String LIMIT = "limit";
    /**
     * 调用模型层方法
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        // start must be at least 0, and limit must be between 0 and 10000 inclusive. For example,
        // start=0 with limit=10000 passes, but limit=10001 or start=-1 is rejected.
        if (params.get(START) == null || Integer.parseInt(String.valueOf(params.get(START))) < 0 || params.get(LIMIT)
                == null || Integer.parseInt(String.valueOf(params.get(LIMIT))) < 0 || Integer
                .parseInt(String.valueOf(params.get(LIMIT))) > 10000) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetHandledTasksApiService_1", "bos-wf-engine"));
        }

        //接入服务调用检查
        assertInServiceAndLog("getHandledTasksByUserId", params);

        String userId;
        int nStart, nLimit;
        String orderBy;
        Map<String, String> stringStringMap = new HashMap<>();
        try {
            // The id is taken from userId first, then from lowercase userid, and otherwise
            // defaults to the current request's user id.
            if (WfUtils.isNotEmptyString(params.get("userId"))) {
                userId = params.get("userId").toString();
            } else if (WfUtils.isNotEmptyString(params.get("userid"))) {
                userId = params.get("userid").toString();
            } else {
                userId = RequestContext.get().getUserId();
            }

            // If the current id is 100 and userId is 200, permission for user 200 is checked;
            // userId 100 skips the check. A non-numeric userId makes Long.parseLong throw and
            // yields the format error.
            if (RequestContext.get().getCurrUserId() != Long.parseLong(userId) && !WfPermUtils.hasHandlerTaskQueryPerm("api_v1", Long.parseLong(userId))) {
                return ApiResult.fail(ResManager.loadKDString("当前调用人没有“已办任务”的“查询”权限或不属于用户授权的组织，请检查。", "GetHandledTasksApiService_3", "bos-wf-engine"));
            }

            nStart = Integer.parseInt(params.get(START).toString());
            nLimit = Integer.parseInt(params.get(LIMIT).toString());

            // A missing subject or billno becomes an empty string, so the map always holds all
            // four filter keys.
            String subject = WfUtils.isEmptyString(params.get(SUBJECT)) ? "" : params.get(SUBJECT).toString();
            String billno = WfUtils.isEmptyString(params.get(BILLNO)) ? "" : params.get(BILLNO).toString();
            // Entity name and terminal type accept the camelCase key first, then the all-lowercase
            // one, and default to an empty string.
            String entityName = WfUtils.isNotEmptyString(params.get(ENTITYNAME)) ? params.get(ENTITYNAME).toString() : WfUtils.isNotEmptyString(params.get("entityname")) ? params.get("entityname").toString() : "";
            String terminalType = WfUtils.isNotEmptyString(params.get(TERMINALTYPE)) ? params.get(TERMINALTYPE).toString() : WfUtils.isNotEmptyString(params.get("terminaltype")) ? params.get("terminaltype").toString() : "";
            stringStringMap.put(SUBJECT, subject);
            stringStringMap.put(BILLNO, billno);
            stringStringMap.put(ENTITYNAME, entityName);
            stringStringMap.put(TERMINALTYPE, terminalType);
            if (params.get("archiveRouteKey") != null) {
                // The cast means a non-string archiveRouteKey throws, which ends in the format
                // error.
                stringStringMap.put("archiveRouteKey", (String) params.get("archiveRouteKey"));
            }
            //获得排序字段
            orderBy = WfUtils.getOrderBy(params.get("sortField"), params.get("sortType"));
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetHandledTasksApiService_2", "bos-wf-engine"));
        }

        try {
            Object result = invokeBOSService("IWorkflowService", "getHandledTasksByUserId", nStart, nLimit,
                    userId, stringStringMap, orderBy);

            return ApiResult.success(result);
        } catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
