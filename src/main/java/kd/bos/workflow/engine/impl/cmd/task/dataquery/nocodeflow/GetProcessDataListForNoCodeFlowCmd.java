/*
 * Loads one page of no-code approval workflow list data for one of four query types ("toHandle",
 * "handled", "toApply", "applyed") and then fills in display data on each returned row. execute
 * copies the query type, user, end type and paging from the stored params into an
 * EntityQueryParams, lets the builder methods set filters, the selected field list and ordering by
 * query type, and runs GetProcessAndTaskDatasCmd. buildQueryResult then switches on the same query
 * type to a post-processor that batch-loads process definition names, user info and historic
 * instance, task or comment data and writes them into the rows. Any other query type selects no
 * fields here and gets the raw rows back.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.nocodeflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

/**
 * 无代码审批引擎-任务表单列表
 */
public class GetProcessDataListForNoCodeFlowCmd extends GetProcessDataForNoCodeFlowCmd<DynamicObjectCollection> {

    /**
     * Stores the request params in the inherited field that every builder and post-processor reads
     * to branch on the query type.
     */
    public GetProcessDataListForNoCodeFlowCmd(ProcessDataEntityQueryParams processDataEntityQueryParams) {
        this.processDataEntityQueryParams = processDataEntityQueryParams;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        // The main entity query params must be set before buildQFilters, buildQueryFields and
        // buildOrderBy run, because the toHandle and handled field lists and the applyed ordering
        // call methods on getMainEntityQueryParams() without a null check.
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        // 设置查询类型
        entityQueryParams.setQueryType(processDataEntityQueryParams.getQueryType());
        // 设置用户id
        entityQueryParams.setUserId(processDataEntityQueryParams.getUserId());
        // 设置结束类型
        entityQueryParams.setEndType(processDataEntityQueryParams.getEndType());

        //设置主表查询条件
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(processDataEntityQueryParams.getQueryType()));

        // 构造查询条件
        buildQFilters(entityQueryParams);

        // 设置分页相关信息
        // 设置limit
        entityQueryParams.setLimit(processDataEntityQueryParams.getLimit());
        // 设置start
        entityQueryParams.setStart(processDataEntityQueryParams.getStart());

        // 构造返回的字段list
        buildQueryFields(entityQueryParams);

        // 设置排序方式
        buildOrderBy(entityQueryParams);

        // 执行查询
        DynamicObjectCollection datas = new GetProcessAndTaskDatasCmd(entityQueryParams).execute(commandContext);

        // 处理返回结果
        return buildQueryResult(datas);
    }

    /**
     * 构造返回结果字段
     */
    @Override
    protected void buildQueryFields(EntityQueryParams entityQueryParams) {
        // Each alias here becomes a key that the matching post-processor reads or overwrites.
        // Several aliases reuse the businesskey column only so that the row carries a key such as
        // startUserImgUrl, procDefName or nodeBusinessKey, which buildQueryResult then sets.
        switch (this.processDataEntityQueryParams.getQueryType()) {
            // 待办任务
            case "toHandle":
                StringBuilder queryFields = new StringBuilder();
                // createdate is selected twice, as createDate and c_createdate, and category is
                // kept because buildToHandleTaskResult uses it to tell UserTask rows from the
                // rest.
                queryFields.append("entityname,startName,currentsubject subject,name activityName,sendername,taskid id,").
                        append("businessKey,starterid startUserId,businesskey startUserImgUrl,taskstate handleState,").
                        append("entitynumber entityNumber,processinstanceid procInstId,processdefid procDefId,").
                        append("businesskey procDefName,createdate createDate,taskdefinitionkey activityId,senderid senderid,").
                        append("category,type,priority,createdate c_createdate,executionid executionId,").
                        append("businesskey nodeBusinessKey,").append("businesskey nodeEntityNumber");
                entityQueryParams.getMainEntityQueryParams().setQueryALLFields(queryFields.toString());
                break;
            // 已办任务
            case "handled":
                // processinstanceid is aliased as executionId and procDefId; buildHandletaskResult
                // replaces both from the historic task table when the task id is found there. The
                // type column comes back as d_type so it can be checked for forceReject.
                String handleField = "taskid id,entityname,currentsubject subject,startname,activityname,sendername,sendernameformat," +
                        "startnameformat,presentassignee,resultname resultName,businesskey,starterid startUserId," +
                        " businesskey startUserImgUrl,handlestate,entitynumber entityNumber,processinstanceid procInstId," +
                        "processinstanceid executionId,processinstanceid procDefId,businesskey procDefName,createdate createDate," +
                        "billno,category,resultnumber resultNumber,type d_type,TIME ENDTIME,TIME,activityid activityId," +
                        "businesskey nodeBusinessKey,businesskey nodeEntityNumber";
                entityQueryParams.getMainEntityQueryParams().setQueryALLFields(handleField);
                break;
            // 待申请
            case "toApply":
                // Unlike toHandle and handled, this branch and the applyed branch skip setting
                // fields when no main entity query params exist.
                if (null != entityQueryParams.getMainEntityQueryParams()) {
                    // endtime and handletime start from businessKey; buildToApplyResult clears
                    // endtime and computes handletime for every row.
                    String toApplyFields = "id,businessKey,startuserid startUserId,starusernameformat startName," +
                            "entrabillname entityName,presentassignee activityUserName,activityname activityName," +
                            " entitynumber entityNumber,processinstanceid procinstid," +
                            "processdefinitionid procdefid,businessKey procDefName," +
                            "businessKey startUserImgUrl,createdate createDate," +
                            "suspensionstate, businessKey handleState ," +
                            "businessKey endType,businessKey activityUserId," +
                            "businessKey activityUserImgUrl,activityId," +
                            "businessKey category,currenttaskid taskid," +
                            "businessKey endtime,businessKey handletime,billno";
                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(toApplyFields);
                }
                break;
            // 已申请
            case "applyed":
                if (null != entityQueryParams.getMainEntityQueryParams()) {
                    // Here the real endtime column is selected, so buildApplyedResult can measure
                    // duration from create to end instead of to now.
                    String applyedQueryFields = "ID procInstId,businesskey businessKey,startuserid startUserId,businesskey startName," +
                            "businesskey startUserImgUrl,entrabillname entityName,entitynumber entityNumber,processdefinitionid procDefId," +
                            "businesskey procDefName,createdate createdate,endtime endTime,billno billNo," +
                            "endtype endType,deletereason deleteReason,businesskey initiatorId,businesskey initiator," +
                            "businesskey userImgUrl,businesskey handleState,businesskey activityUserId,businesskey activityUserName," +
                            "businesskey activityUserImgUrl,businesskey activityId,businesskey activityName," +
                            "businesskey handletime,businesskey category";
                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(applyedQueryFields);
                }
                break;
        }

    }

    /**
     * 构造查询排序条件,已申请按照创建时间倒序
     */
    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {
        // Only applyed sets an ORDER BY here; the other query types get no ordering from this
        // method.
        switch (this.processDataEntityQueryParams.getQueryType()) {
            case "applyed":
                entityQueryParams.getMainEntityQueryParams().setOrderBySql("createdate desc");
                break;
        }

    }

    /**
     * 构造查询参数
     */
    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        // Adds nothing to the parent's filter building; kept as an override point.
        super.buildQFilters(entityQueryParams);
    }

    /**
     * 按查询类型构造查询结果
     */
    @Override
    protected DynamicObjectCollection buildQueryResult(DynamicObjectCollection ret) {
        // Same switch keys as buildQueryFields, so each post-processor sees the aliases its branch
        // selected.
        switch (this.processDataEntityQueryParams.getQueryType()) {
            case "toHandle":
                return buildToHandleTaskResult(ret);
            case "handled":
                return buildHandletaskResult(ret);
            case "toApply":
                return buildToApplyResult(ret);
            case "applyed":
                return buildApplyedResult(ret);
            default:
                // Unknown query types return the rows exactly as queried.
                return ret;
        }
    }

    /**
     * 构造待办任务结果
     */
    private DynamicObjectCollection buildToHandleTaskResult(DynamicObjectCollection ret) {
        // 初始化防止扩容
        Set<Long> procDefIds = new HashSet<>(ret.size());
        // All three sets are collected in one pass so that definition names, user info and
        // historic instances are each fetched in a single batch query.
        Set<Long> startUserIds = new HashSet<>(ret.size());
        Set<Long> procInstId = new HashSet<>(ret.size());

        // 一次循环所有记录，收集流程定义和流程发起人信息，然后批量查询
        for (DynamicObject dyObject : ret) {
            procDefIds.add(dyObject.getLong("procDefId"));
            startUserIds.add(dyObject.getLong("startUserId"));
            procInstId.add(dyObject.getLong("procInstId"));
        }
        // 根据流程定义id查询流程定义名称
        Map<Long, String> procdefMap = ProcessAssistantUtil.getProcdefNameByProcdefId(procDefIds);
        // 批量查询用户头像
        Map<String, UserInfo> userInfoMap = ProcessAssistantUtil.queryUserInfos(startUserIds);
        // One lookup by id for all process instances on the page, indexed by id for the per-row
        // loop below.
        List<HistoricProcessInstanceEntity> hisProcInstEntities = Context.getCommandContext()
                .getHistoricProcessInstanceEntityManager().findByQueryFilters(new QFilter[]{
                        new QFilter("id", "in", procInstId)
                });
        Map<Long, HistoricProcessInstanceEntity> hisProcInstMap = hisProcInstEntities.stream().collect(Collectors.
                toMap(HistoricProcessInstance::getId, each -> each));
        // 将返回的流程定义名称放到返回集合里面，并返回用户头像
        for (DynamicObject dyObject : ret) {
            // If a row's procDefId is not in a non-empty map, Map.get returns null and procDefName
            // becomes null.
            if (WfUtils.isNotEmptyForMap(procdefMap)) {
                // 设置流程定义名称
                dyObject.set("procDefName", procdefMap.get(dyObject.getLong("procDefId")));
            }
            Long startUserId = dyObject.getLong("startUserId");
            // The start user's image is set only when the user map is non-empty and the row has a
            // start user id; an id with no UserInfo gets "".
            if (WfUtils.isNotEmptyForMap(userInfoMap) && WfUtils.isNotEmpty(startUserId)) {
                //设置用户头像
                UserInfo userInfo = userInfoMap.get(startUserId.toString());
                dyObject.set("startUserImgUrl", userInfo != null ? userInfo.getImgUrl() : "");
            }
            // For UserTask rows, the task's own businessKey and entityNumber are moved into the
            // node keys and then replaced by the historic process instance's values. If that
            // instance is not found, the main keys keep the task values. Other categories get null
            // node keys.
            if ("UserTask".equalsIgnoreCase(dyObject.getString("category"))) {
                dyObject.set("nodeBusinessKey", dyObject.get("businessKey"));
                dyObject.set("nodeEntityNumber", dyObject.get("entityNumber"));
                HistoricProcessInstanceEntity hisProcInstEntity = hisProcInstMap.get(dyObject.getLong("procInstId"));
                if (hisProcInstEntity != null) {
                    dyObject.set("businessKey", hisProcInstEntity.getBusinessKey());
                    dyObject.set("entityNumber", hisProcInstEntity.getEntitynumber());
                }
            } else {
                dyObject.set("nodeBusinessKey", null);
                dyObject.set("nodeEntityNumber", null);
            }
        }

        return ret;
    }

    /**
     * 构造已办任务返回列表
     */
    private DynamicObjectCollection buildHandletaskResult(DynamicObjectCollection ret) {
        // 初始化防止扩容
        Set<Long> procDefIds = new HashSet<>(ret.size());
        Set<Long> startUserIds = new HashSet<>(ret.size());
        Set<Long> procInstId = new HashSet<>(ret.size());

        // Task ids feed the historic task lookup; procDefIds is not filled from the rows here
        // because the handled field list aliased processinstanceid as procDefId.
        List<Long> taskid = new ArrayList<>();
        // 一次循环所有记录，收集流程定义和流程发起人信息，然后批量查询
        for (DynamicObject dyObject : ret) {
            startUserIds.add(dyObject.getLong("startUserId"));
            procInstId.add(dyObject.getLong("procInstId"));
            taskid.add(dyObject.getLong("id"));
        }
        Map<Long, DynamicObject> hitaskMap = new HashMap<>();
        // 从历史任务表查询执行id和流程定义id
        DynamicObjectCollection hiTasks = QueryServiceHelper.query(EntityNumberConstant.getHiTaskInstEntityNumber(),
                "id,executionid,processdefinitionid", new QFilter[]{
                        new QFilter("id", "in", taskid)
                });
        // Process definition ids come from the historic task rows, so only tasks found there
        // contribute a definition name lookup.
        for (DynamicObject dynamicObject : hiTasks) {
            hitaskMap.put(dynamicObject.getLong("id"), dynamicObject);
            procDefIds.add(dynamicObject.getLong("processdefinitionid"));
        }
        List<HistoricProcessInstanceEntity> hisProcInstEntities = Context.getCommandContext()
                .getHistoricProcessInstanceEntityManager().findByQueryFilters(new QFilter[]{
                        new QFilter("id", "in", procInstId)
                });
        Map<Long, HistoricProcessInstanceEntity> hisProcInstMap = hisProcInstEntities.stream().collect(Collectors.
                toMap(HistoricProcessInstance::getId, each -> each));
        // 根据流程定义id查询流程定义名称
        Map<Long, String> procdefMap = ProcessAssistantUtil.getProcdefNameByProcdefId(procDefIds);
        //获取用户头像
        Map<String, UserInfo> userInfoMap = ProcessAssistantUtil.queryUserInfos(startUserIds);
        // The display setting is read once and applies to every row.
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        // 将返回的流程定义名称放到返回集合里面，并返回用户头像
        for (DynamicObject d : ret) {
            DynamicObject dynamicObject = hitaskMap.get(d.get("id"));
            if (dynamicObject != null) {
                // Replacing procDefId must happen before the procDefName lookup further down,
                // which reads it; rows whose task is not in the historic table keep the process
                // instance id in both keys.
                d.set("executionId", dynamicObject.get("executionid"));
                d.set("procDefId", dynamicObject.get("processdefinitionid"));
            }
            // 使用格式化后的名称
            if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("startnameformat"))) {
                d.set("startname", d.get("startnameformat"));
            }
            if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("sendernameformat"))) {
                d.set("sendername", d.get("sendernameformat"));
            }
            //处理退回的前端页面展示，转换为前端处理的状态码
            String d_type = d.getString("d_type");
            // A forceReject type is written into HANDLESTATE so the page shows it as the handle
            // state; other types keep the handlestate column value.
            if ("forceReject".equals(d_type)) {
                d.set("HANDLESTATE", d_type);
            }

            if (WfUtils.isNotEmptyForMap(procdefMap)) {
                d.set("procDefName", procdefMap.get(d.getLong("procDefId")));
            }
            Long startUserId = d.getLong("startUserId");
            if (WfUtils.isNotEmptyForMap(userInfoMap) && WfUtils.isNotEmpty(startUserId)) {
                UserInfo userInfo = userInfoMap.get(startUserId.toString());
                //设置用户头像
                d.set("startUserImgUrl", userInfo != null ? userInfo.getImgUrl() : "");
            }
            // Same business key and entity number swap as for to-handle tasks: UserTask rows move
            // their own values to the node keys and take the process instance's, other rows get
            // null node keys.
            if ("UserTask".equalsIgnoreCase(d.getString("category"))) {
                d.set("nodeBusinessKey", d.get("businessKey"));
                d.set("nodeEntityNumber", d.get("entityNumber"));
                HistoricProcessInstanceEntity hisProcInstEntity = hisProcInstMap.get(d.getLong("procInstId"));
                if (hisProcInstEntity != null) {
                    d.set("businessKey", hisProcInstEntity.getBusinessKey());
                    d.set("entityNumber", hisProcInstEntity.getEntitynumber());
                }
            } else {
                d.set("nodeBusinessKey", null);
                d.set("nodeEntityNumber", null);
            }
        }
        return ret;
    }

    /**
     * Rows are keyed by process instance id in a LinkedHashMap, which keeps first-seen order; a
     * later row with the same instance id replaces the earlier one, so three rows with instance
     * ids 10, 11, 10 become two rows. The returned collection is a clone of ret refilled with the
     * map's values.
     */
    private DynamicObjectCollection buildToApplyResult(DynamicObjectCollection ret) {

        Set<Long> userIds = new HashSet<>(ret.size());
        Set<Long> procdefIds = new HashSet<>(ret.size());
        StringBuilder proinstIdsSB = new StringBuilder();
        Map<Long, DynamicObject> proinstMap = new LinkedHashMap<>();

        // 一次循环所有记录，收集流程实例和流程定义id
        for (DynamicObject dyObject : ret) {
            long startUserId = dyObject.getLong("startUserId");
            long procInstId = dyObject.getLong("procInstId");
            long procDefId = dyObject.getLong("procDefId");
            procdefIds.add(procDefId);
            userIds.add(startUserId);
            // An empty start user id is written back as 0L.
            dyObject.set("startUserId", WfUtils.isNotEmpty(startUserId) ? startUserId : 0L);
            proinstMap.put(procInstId, dyObject);
            // Builds a comma-joined id list with a trailing comma, such as "101,102,";
            // getPartipantInfoByProcinstIds strips the last character.
            proinstIdsSB.append(procInstId).append(',');
            // 处理结束时间和处理时长
            Date date = dyObject.getDate("createdate");
            if (date != null) {
                // handletime is the time elapsed from createdate until now; endtime is cleared
                // here and may be set again from the participant query.
                long totalDuration = WfUtils.now().getTime() - date.getTime();
                dyObject.set("handletime", WfUtils.formatTime(totalDuration));
            }
            dyObject.set("endtime", null);
        }
        // Must run before the user info query, because it adds each participant's user id to
        // userIds.
        getPartipantInfoByProcinstIds(proinstIdsSB, proinstMap, userIds);
        // 根据流程定义id查询流程定义名称
        Map<Long, String> procdefMap = ProcessAssistantUtil.getProcdefNameByProcdefId(procdefIds);
        // 批量查询用户头像
        Map<String, UserInfo> userInfoMap = new HashMap<>(ret.size());
        // With no user ids the batch lookup is skipped and userInfoMap stays an empty map, which
        // makes handleData skip all user fields.
        if (!userIds.isEmpty()) {
            userInfoMap = ProcessAssistantUtil.queryUserInfos(userIds);
        }
        // handleData changes the row objects inside proinstMap, so the rows added to the result
        // below already carry names and images.
        handleData(proinstMap, procdefMap, userInfoMap);
        // Cloning keeps the collection type and its row type; clearing and refilling it leaves one
        // row per process instance.
        DynamicObjectCollection re = (DynamicObjectCollection) ret.clone();
        re.clear();
        re.addAll(proinstMap.values());
        return re;
    }

    /**
     * 获取流程实例参与人的信息
     */
    private void getPartipantInfoByProcinstIds(final StringBuilder proinstIdsSB,
                                               final Map<Long, DynamicObject> proinstMap, final Set<Long> userIds) {
        // An empty page produces no ids, so no SQL is run.
        if (proinstIdsSB.length() <= 0) {
            return;
        }
        // Turns "101,102," into "(101,102)" for the IN clause.
        String inProinstIds = "(" + proinstIdsSB.substring(0, proinstIdsSB.length() - 1) + ")";
        // Joins each task of the listed instances with its historic process instance and, by left
        // join, its participants, giving one row per task and participant pair, ordered by
        // instance id descending.
        String sqlForUser = "select a.fuserid userid,b.fprocinstid procinstid,b.fcategory category,b.fhandlestate handlestate,c.fendtype endType,c.fendtime endtime from t_wf_task b left join "
                + TableNameConstant.getHiProcInstTableName()
                + " c on b.fprocinstid = c.fid left join t_wf_participant a on a.ftaskid = b.fid where b.fprocinstid in "
                + inProinstIds + " order by b.fprocinstid desc;";
        // try-with-resources closes the DataSet after the rows are copied into a plain collection.
        try (final DataSet dataSet = DB.queryDataSet("wf.wf_task.queryGridData", DBRoute.workflow, sqlForUser, null);) {
            DynamicObjectCollection dc = ORM.create().toPlainDynamicObjectCollection(dataSet);
            for (DynamicObject o : dc) {
                Long procinstId = o.getLong("procinstId");
                // Rows without a process instance id are skipped.
                if (WfUtils.isEmpty(procinstId)) {
                    continue;
                }
                Long userId = o.getLong("userId");
                // The SQL filters on the same instance ids that keyed proinstMap, so each
                // remaining row finds its list row here.
                DynamicObject applyTask = proinstMap.get(procinstId);
                applyTask.set("category", o.getString("category"));
                String activityUserId = applyTask.getString("activityUserId");
                // activityUserId collects participant ids across rows, e.g. users 5 then 7 give
                // "5,7", while category, handleState, endType and endtime are overwritten, so the
                // last row read for an instance decides them.
                applyTask.set("activityUserId",
                        WfUtils.isNotEmpty(activityUserId) ? activityUserId + "," + userId : userId);
                applyTask.set("handleState", o.getString("handlestate"));
                applyTask.set("endType", o.getString("endType"));
                applyTask.set("endtime", o.get("endtime"));
                // Participant ids join the start user ids so one batch query returns names and
                // images for both.
                userIds.add(userId);
                proinstMap.put(procinstId, applyTask);
            }

        }
    }

    /**
     * 组装返回数据
     */
    private void handleData(final Map<Long, DynamicObject> proinstMap, final Map<Long, String> procdefMap,
                            final Map<String, UserInfo> userInfoMap) {
        for (DynamicObject m : proinstMap.values()) {
            // procDefName defaults to "" only when the definition map is empty; a non-empty map
            // without the id yields null.
            String procDefName = "";
            if (WfUtils.isNotEmptyForMap(procdefMap)) {
                procDefName = procdefMap.get(m.getLong("procDefId"));
            }
            // 设置流程定义名称
            m.set("procDefName", procDefName);
            Long startUserId = m.getLong("startUserId");
            // All start user and participant display fields are set only when user info was
            // loaded.
            if (WfUtils.isNotEmptyForMap(userInfoMap)) {
                if (WfUtils.isNotEmpty(startUserId)) {
                    //设置用户头像
                    UserInfo userInfo = userInfoMap.get(startUserId.toString());
                    m.set("startUserImgUrl", userInfo != null ? userInfo.getImgUrl() : "");
                    m.set("startName", userInfo != null ? userInfo.getName() : "");
                }

                String activityUserId = m.getString("activityUserId");
                if (WfUtils.isNotEmpty(activityUserId)) {
                    // The comma-separated participant ids are resolved one by one; ids with no
                    // UserInfo are left out of the names and images.
                    List<String> activityUserIds = Arrays.asList(activityUserId.split(","));
                    StringBuilder activityUserName = new StringBuilder();
                    StringBuilder activityUserImgUrl = new StringBuilder();
                    for (String str : activityUserIds) {
                        UserInfo userInfo = userInfoMap.get(str);
                        if (userInfo == null) {
                            continue;
                        }
                        // Names are joined with StandardTips.getComma() and images with ","; the
                        // checks below remove only the last character, so "a,b," becomes "a,b".
                        activityUserName.append(userInfo.getName()).append(StandardTips.getComma());
                        activityUserImgUrl.append(userInfo.getImgUrl()).append(",");
                    }
                    if (activityUserName != null && activityUserName.length() > 0) {
                        m.set("activityUserName", activityUserName.substring(0, activityUserName.length() - 1));
                    }
                    if (activityUserImgUrl != null && activityUserImgUrl.length() > 0) {
                        m.set("activityUserImgUrl", activityUserImgUrl.substring(0, activityUserImgUrl.length() - 1));
                    }

                }
            }
        }
    }

    /**
     * Adds the most recent approval comment per process instance to each applied row, along with
     * durations, start user info and definition names; rows keep their queried order.
     */
    private DynamicObjectCollection buildApplyedResult(DynamicObjectCollection ret) {
        //存放最新的审批意见
        Map<Long, DynamicObject> proinstMap = new LinkedHashMap<>();
        // 初始化防止扩容
        Set<Long> userIds = new HashSet<>(ret.size());
        Set<Long> procdefIds = new HashSet<>(ret.size());
        List<Long> procInstIds = new ArrayList<>(ret.size());

        // 一次循环所有记录，收集流程实例和流程定义id
        for (DynamicObject dyObject : ret) {
            procInstIds.add(dyObject.getLong("procinstid"));
            userIds.add(dyObject.getLong("startUserId"));
            procdefIds.add(dyObject.getLong("procDefId"));
        }
        //查询审批意见的表
        QFilter qFilter = new QFilter("processinstanceid", "in", procInstIds);

        // Reads comments of all listed instances from the no-code comment entity, newest first.
        DynamicObjectCollection cl = QueryServiceHelper.query(EntityNumberConstant.getHiCommentEntityNumber(SeparateStorageType.NOCODE.getKey()), "processinstanceid,handlestate,userid,activityid,activityname,category,time", new QFilter[]{qFilter}, "time desc");

        //找到时间最大的
        if (WfUtils.isNotEmptyForCollection(cl)) {
            for (DynamicObject obj : cl) {
                Long procInstId = obj.getLong("processinstanceid");
                //检查是否存在该key的值
                DynamicObject dynamicObject = proinstMap.get(procInstId);
                // The first comment seen for an instance is kept and replaced only by a strictly
                // later time; with "time desc" ordering, times 10:05 then 10:01 keep 10:05.
                if (dynamicObject == null) {
                    proinstMap.put(obj.getLong("processinstanceid"), obj);
                } else {
                    if (obj.getDate("time").after(dynamicObject.getDate("time"))) {
                        //检查时间
                        proinstMap.put(obj.getLong("processinstanceid"), obj);
                    }
                }

                // Every commenter's id is added, not just the latest one, so the user lookup
                // covers all of them.
                userIds.add(obj.getLong("userid"));
            }
        }

        // 根据流程定义id查询流程定义名称
        Map<Long, String> procdefMap = ProcessAssistantUtil.getProcdefNameByProcdefId(procdefIds);
        // 批量查询用户头像
        Map<String, UserInfo> userInfoMap = new HashMap<>(ret.size());
        // An empty id set skips the query and leaves an empty map, so every user lookup below
        // returns null and the image and name fields become "".
        if (!userIds.isEmpty()) {
            userInfoMap = ProcessAssistantUtil.queryUserInfos(userIds);
        }

        // 处理结束时间和处理时长
        for (DynamicObject dyObject : ret) {
            Date date = dyObject.getDate("createdate");
            Date endDate = dyObject.getDate("endtime");
            // Duration runs to endtime when present, otherwise to now; created 09:00 and ended
            // 11:30 gives 9,000,000 ms passed to formatTime.
            if (date != null) {
                long totalDuration;
                if (endDate != null) {
                    totalDuration = endDate.getTime() - date.getTime();
                } else {
                    totalDuration = WfUtils.now().getTime() - date.getTime();
                }
                dyObject.set("handletime", WfUtils.formatTime(totalDuration));
            }

            Long startUserId = dyObject.getLong("startUserId");
            // Unlike the other builders, this does not check that userInfoMap is non-empty; an
            // empty map just yields "" for image and name.
            if (WfUtils.isNotEmpty(startUserId)) {
                // 设置用户头像
                UserInfo userInfo = userInfoMap.get(startUserId.toString());
                dyObject.set("startUserImgUrl", userInfo != null ? userInfo.getImgUrl() : "");
                dyObject.set("startName", userInfo != null ? userInfo.getName() : "");
            }

            if (WfUtils.isNotEmptyForMap(procdefMap)) {
                dyObject.set("procDefName", procdefMap.get(dyObject.getLong("procDefId")));
            }


            // Rows whose instance has no comment keep the category, handlestate and activity
            // values from the query.
            DynamicObject obj = proinstMap.get(dyObject.getLong("procinstid"));
            if (obj != null) {
                //这里需要将最近审批人的信息data中
                dyObject.set("category", obj.getString("category"));
                dyObject.set("handlestate", obj.getString("handlestate"));
                dyObject.set("activityId", obj.getString("activityId"));
                dyObject.set("activityName", obj.getString("activityName"));

                Long activityUserId = obj.getLong("userid");
                // The latest commenter's id, image and name are set only when the comment has a
                // user id.
                if (WfUtils.isNotEmpty(activityUserId)) {
                    // 设置用户头像
                    UserInfo userInfo = userInfoMap.get(activityUserId.toString());
                    dyObject.set("activityUserId", activityUserId);
                    dyObject.set("activityUserImgUrl", userInfo != null ? userInfo.getImgUrl() : "");
                    dyObject.set("activityUserName", userInfo != null ? userInfo.getName() : "");
                }
            }

        }
        return ret;
    }
}
