/*
 * Returns one page of history instances for a no-code flow process code, as plain dynamic objects
 * ready for display. execute resolves the code to definitions and selects TOP start+limit rows,
 * newest first. It left-joins the multi-language table for the request locale, and the ORM then
 * cuts out the page. handleData fills in the placeholder columns of each row: duration, starter
 * avatar, process name and end flag. For unfinished instances it also sets the current activity,
 * through packageActivityInfo, and the present assignee. packageActivityInfo reads executions
 * through the command context bound to the current thread.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

public class NoCodeFlowGetProcessInstanceInfo implements Command<DynamicObjectCollection> {

    /**
     * start is a zero-based row offset and limit is the page size; the constructor unboxes both,
     * so null arguments throw a NullPointerException.
     */
    private int start;
    private int limit;

    private String processCode;

    public NoCodeFlowGetProcessInstanceInfo(Integer start, Integer limit, String processCode) {
        this.start = start;
        this.limit = limit;
        this.processCode = processCode;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // 无代码流程定义的信息
        Map<Long, String> processDefinitionMap = NoCodeFlowUtil.getProcessDefinitionInfoByProcessCode(processCode);
        // An unknown process code yields null rather than an empty collection, so callers must
        // check for null.
        if (processDefinitionMap.isEmpty()) {
            return null;
        }
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = EntityNumberConstant.getHiProcInstEntityNumber(SeparateStorageType.NOCODE.getKey());

        String processDefinitionIdsSql = " a.fprocdefid in (?) ";
        List<Long> processDefinitionIds = processDefinitionMap.keySet().stream().collect(Collectors.toList());
        processDefinitionIdsSql = processDefinitionIdsSql.replaceAll("\\?", WfUtils.getQuestionMarkList(
                processDefinitionIds.size()));
        // Both multi-language column expressions are built against aliases a and b, which must
        // match the master table and joined "_l" table in the FROM clause below.
        String startNameSql = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,
                "fstartname","startUserName","startname");
        String entityNameSql = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,
                "fentrabillname","entityName","entrabillname");

        // TOP start+limit fetches every row up to the end of the page; for example, start 20 and
        // limit 10 read 30 rows and keep rows 20 to 29. The '' literals reserve columns that
        // handleData fills in on each row.
        String sql = "SELECT top " + (start + limit) + " a.fid procInstId, a.fprocdefid procDefId,"
                + "\t"
                + "a.fentitynumber entityNumber,"
                + "\t"
                + "a.fbusinesskey businessKey, a.fcreatedate createDate, a.fendtype endType, a.fdeletereason errorMessage, a.fstartuserid startUserId, '' startUserAvatar,"
                + "\t"
                + "'' processName, '' activityId, '' activityName, '' category, '' isEnd, '' presentassignee, a.fendtime endTime, a.fbillno billNo, '' handletime,"
                +entityNameSql+","+startNameSql
                + " from " + TableNameConstant.getHiProcInstTableName(SeparateStorageType.NOCODE.getKey())
                +" a LEFT JOIN "+TableNameConstant.getHiProcInstTableName(SeparateStorageType.NOCODE.getKey())
                +"_l b ON a.FID = b.FID AND b.FLOCALEID = ? WHERE " + processDefinitionIdsSql
                + " AND a.fendtype <> ?  AND a.fprocesstype = ? order by a.fcreatedate desc; ";

        // Parameter order follows the placeholders: the locale for the join condition, then the
        // definition ids, the excluded end type and the process type.
        List<Object> params = new ArrayList<>();
        params.add(RequestContext.get().getLang().toString());
        params.addAll(processDefinitionIds);
        params.add("20");
        params.add(ModelType.NoCodeFlow.name());

        DynamicObjectCollection ret = null;
        DataSet ds = DB.queryDataSet(WfUtils.createAlgoKey("NoCodeFlowGetProcessInstanceInfo"), DBRoute.workflow, sql, params.toArray());
        try {
            // The page is cut from the data set here, and handleData must run while the data set
            // is still open inside the try block.
            ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            handleData(ret, processDefinitionMap);
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return ret;
    }

    /**
     * The first loop gathers all start-user ids and instance ids, so assignees and user details
     * are fetched in two batch calls rather than once per row.
     */
    private void handleData(DynamicObjectCollection ret, Map<Long, String> processDefinitionMap) {

        // 需要查询userId对应的用户信息
        Set<Long> userIds = new HashSet<>(ret.size());
        Set<Long> procInstIds = new HashSet<>(ret.size());
        for (DynamicObject dyObject : ret) {
            userIds.add(dyObject.getLong("startUserId"));
            procInstIds.add(dyObject.getLong("procInstId"));
        }
        Map<Long, String> assignMap = ProcessAssistantUtil.getPresentAssignee(procInstIds);
        // The user lookup is skipped when there are no ids; an empty map then makes every avatar
        // below fall back to "".
        Map<String, UserInfo> userInfoMap = userIds.isEmpty() ? new HashMap<>(ret.size()) : ProcessAssistantUtil.queryUserInfos(userIds);
        for (DynamicObject dyObject : ret) {
            Date date = dyObject.getDate("createdate");
            Date endDate = dyObject.getDate("endTime");
            // A finished instance measures end time minus creation time, and a running one
            // measures now minus creation time. For example, an instance created at 10:00 and
            // ended at 12:30 gives 9,000,000 ms to formatTime.
            if(date != null) {
                long totalDuration;
                // 流程实例已结束，总时长 = 流程实例结束时间 - 创建时间
                if (endDate != null) {
                    totalDuration = endDate.getTime() - date.getTime();
                } else {
                    totalDuration = WfUtils.now().getTime() - date.getTime();
                }
                dyObject.set("handletime", WfUtils.formatTime(totalDuration));
            }
            Long startUserId = dyObject.getLong("startUserId");
            if(WfUtils.isNotEmpty(startUserId)) {
                // The user map is keyed by the id as a string, hence toString on the Long.
                UserInfo userInfo = userInfoMap.get(startUserId.toString());
                dyObject.set("startUserAvatar", userInfo != null ? userInfo.getImgUrl() : "");
            }

            dyObject.set("processName", processDefinitionMap.get(dyObject.getLong("procDefId")));
            // An empty end time marks a running instance, and only running instances get their
            // activity and present assignee filled in.
            if (WfUtils.isEmptyString(dyObject.get("endTime"))) {
                dyObject.set("isEnd", Boolean.FALSE);
                packageActivityInfo(dyObject);
                if (WfUtils.isNotEmptyForMap(assignMap)) {
                    dyObject.set("presentassignee", assignMap.get(dyObject.getLong("procInstId")));
                }
            } else {
                dyObject.set("isEnd", Boolean.TRUE);
            }
        }
    }

    /**
     * Looks up the root execution of the instance and copies its activity id and locale-specific
     * activity name onto the row. It does nothing when no command context is bound to the thread.
     */
    private void packageActivityInfo(DynamicObject dyObject) {
        // 当前节点信息
        CommandContext commandContext = Context.getCommandContext();
        if(WfUtils.isNullObject(commandContext)) {
            return;
        }
        ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
        long procInstId = dyObject.getLong("procInstId");
        ExecutionEntity byRootProcessInstanceId = executionMgr.findByRootProcessInstanceId(procInstId);
        dyObject.set("activityId", byRootProcessInstanceId.getActivityId());
        dyObject.set("activityName", byRootProcessInstanceId.getActivityName().getLocaleValue());
    }

    /**
     * Drops the last character of the builder, for example turning "1,2," into "1,2". It returns
     * "" when the builder is empty.
     */
    private String removeCommas(StringBuilder builder) {
        String result = "";
        if (WfUtils.isNotEmptyString(builder)) {
            result = builder.toString();
            result = result.length() == 0 ? "" : result.substring(0, result.length() - 1);
        }
        return result;
    }
}
