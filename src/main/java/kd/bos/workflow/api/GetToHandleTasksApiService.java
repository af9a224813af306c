/*
 * Returns one page of a user's to-handle tasks. Paging is validated first and the call is logged.
 * The target user is then resolved, and the caller must be that user or hold to-handle query
 * permission for them. Optional filters for subject, bill number, entity name and terminal type
 * are gathered into a string map, and sorting comes from WfUtils.getOrderBy. Everything reaches
 * the remote getToHandleTasksByUserId call, and any parse error in the middle block yields a
 * single format-error result.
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
 * 通过用户id获取待办任务列表
 */
public class GetToHandleTasksApiService extends AbstractWorkflowApiService {

    /**
     * The first four keys name optional filters and double as keys of the filter map sent to the
     * remote call.
     */
    public static final String SUBJECT = "subject";
    public static final String BILLNO = "billno";
    public static final String ENTITYNAME = "entityName";
    public static final String TERMINALTYPE = "terminalType";
    /**
     * Paging keys; both are required.
     */
    public static final String START = "start";
    public static final String LIMIT = "limit";

    @Override
    public ApiResult doCustomService(Map<String, Object> map) {

        // Paging bounds: start must be 0 or more and limit from 0 to 10000, so start=20, limit=50
        // passes while limit=10001 or start=-1 is refused.
        if (map.get(START) == null || (Integer.parseInt(String.valueOf(map.get(START))) < 0) || map.get(LIMIT) == null
                || (Integer.parseInt(String.valueOf(map.get(LIMIT))) < 0)
                || Integer.parseInt(String.valueOf(map.get(LIMIT))) > 10000) {
            return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetToHandleTasksApiService_1", "bos-wf-engine", new Object[0]));
        }

        assertInServiceAndLog("getToHandleTasksByUserId", map);

        // The filter map always holds all four keys after a successful parse, with "" standing for
        // an absent filter.
        final Map<String, String> sqlParamMap = new HashMap<>();

        String userId;
        int start;
        int limit;
        String orderBy;

        try {
            // "userId" takes precedence over "userid"; with neither present, the user id from
            // RequestContext is used.
            if (WfUtils.isNotEmptyString(map.get("userId"))) {
                userId = map.get("userId").toString();
            } else if (WfUtils.isNotEmptyString(map.get("userid"))) {
                userId = map.get("userid").toString();
            } else {
                userId = RequestContext.get().getUserId();
            }

            // 权限校验：当前调用人具备用户id的待办任务的查询权限 或 用户id为授权组织
            if ((RequestContext.get().getCurrUserId() != Long.parseLong(userId))
                    && !WfPermUtils.hasToHandlerTaskQueryPerm("api_v1", Long.parseLong(userId))) {
                // This return sits inside the try, so a refused caller never reaches paging or
                // filter parsing.
                return ApiResult.fail(ResManager.loadKDString("请检查当前调用人是否具备“待办任务”的“查询”权限，或是否属于用户授权的组织。",
                        "GetToHandleTasksApiService_3", "bos-wf-engine", new Object[0]));
            }

            // Parsed again for use; the range check above has already bounded them.
            start = Integer.parseInt(map.get(START).toString());
            limit = Integer.parseInt(map.get(LIMIT).toString());

            // Subject and bill number accept one spelling each and become "" when empty.
            final String subject = WfUtils.isEmptyString(map.get(SUBJECT)) ? "" : map.get(SUBJECT).toString();
            final String billno = WfUtils.isEmptyString(map.get(BILLNO)) ? "" : map.get(BILLNO).toString();

            String entityName;
            String terminalType;
            // Entity name, like terminal type below, accepts a camel-case and an all-lowercase
            // key, the camel-case one winning.
            if (WfUtils.isNotEmptyString(map.get(ENTITYNAME))) {
                entityName = map.get(ENTITYNAME).toString();
            } else if (WfUtils.isNotEmptyString(map.get("entityname"))) {
                entityName = map.get("entityname").toString();
            } else {
                entityName = "";
            }

            if (WfUtils.isNotEmptyString(map.get(TERMINALTYPE))) {
                terminalType = map.get(TERMINALTYPE).toString();
            } else if (WfUtils.isNotEmptyString(map.get("terminaltype"))) {
                terminalType = map.get("terminaltype").toString();
            } else {
                terminalType = "";
            }
            sqlParamMap.put(SUBJECT, subject);
            sqlParamMap.put(BILLNO, billno);
            sqlParamMap.put(ENTITYNAME, entityName);
            sqlParamMap.put(TERMINALTYPE, terminalType);

            // Raw sortField and sortType go to getOrderBy; any exception it raises is reported as
            // a format error.
            orderBy = WfUtils.getOrderBy(map.get("sortField"), map.get("sortType"));

        } catch (final Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetToHandleTasksApiService_2", "bos-wf-engine", new Object[0]));
        }

        try {
            // Argument order matters to the remote method: start, limit, user id, filter map,
            // order-by clause.
            final Object tasks = invokeBOSService("IWorkflowService", "getToHandleTasksByUserId", start, limit,
                    userId, sqlParamMap, orderBy);
            return ApiResult.success(tasks);
        } catch (final KDException e) {
            return ApiResult.ex(e);
        }
    }

}
