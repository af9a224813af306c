/*
 * Runs a workflow list query for an API caller and reshapes each returned row for display,
 * according to the query type (toHandle, handled, toApply or applyed). execute copies the query
 * type, user, end type and paging from processDataEntityQueryParams into a fresh EntityQueryParams
 * and attaches the main entity query built for that type. It then lets the overrides below set
 * filters, selected fields and ordering, and runs GetProcessAndTaskDatasCmd. Finally
 * buildQueryResult sends the rows to a per-type builder that fills url, text, initiator, avatar
 * and openId columns. Many selected fields are extra aliases of businesskey or activityid, which
 * create columns that the builders later overwrite.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.api;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

public class GetProcessDataForApiListCmd extends GetProcessDataForApiCmd<DynamicObjectCollection> {
    /**
     * Column keys shared by the result builders. INITIATORID is selected as an alias in toHandle
     * and is written by the applyed and toApply builders.
     */
    private static final String PROCESSINSTANCEID = "processInstanceId";

    private static final String ACTIVE = "active";

    private static final String INITIATORID = "initiatorId";

    private static final String CATEGORY = "category";

    private static final String STARTNAME = "startname";

    /**
     * Every override below reads this inherited field, so it must be set before execute runs.
     */
    public GetProcessDataForApiListCmd(ProcessDataEntityQueryParams processDataEntityQueryParams) {
        this.processDataEntityQueryParams = processDataEntityQueryParams;
    }

    /**
     * Order matters here: the main entity query params are attached first because buildQueryFields
     * and buildOrderBy work on getMainEntityQueryParams(), and the shaping in buildQueryResult
     * depends on the fields chosen by buildQueryFields.
     */
    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        entityQueryParams.setQueryType(processDataEntityQueryParams.getQueryType());
        entityQueryParams.setUserId(processDataEntityQueryParams.getUserId());
        entityQueryParams.setEndType(processDataEntityQueryParams.getEndType());
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(processDataEntityQueryParams.getQueryType()));
        buildQFilters(entityQueryParams);
        entityQueryParams.setLimit(processDataEntityQueryParams.getLimit());
        entityQueryParams.setStart(processDataEntityQueryParams.getStart());
        buildQueryFields(entityQueryParams);
        buildOrderBy(entityQueryParams);
        // The real query runs through GetProcessAndTaskDatasCmd in the same command context; this
        // class only prepares the parameters and post-processes the rows.
        DynamicObjectCollection datas = new GetProcessAndTaskDatasCmd(entityQueryParams)
                .execute(commandContext);
        return buildQueryResult(datas);
    }

    /**
     * Replaces the whole select list for toHandle, toApply and applyed when a main entity query
     * exists. Any other type, including handled, leaves the field list as it was. Duplicate
     * aliases of one source column reserve result columns for the builders to fill.
     */
    @Override
    protected void buildQueryFields(EntityQueryParams entityQueryParams) {
        switch (processDataEntityQueryParams.getQueryType()) {
            case "toHandle":
                if (entityQueryParams.getMainEntityQueryParams() != null) {
                    // Aliases such as "businesskey url", "businesskey text" and "entityname
                    // priorityshow" exist only so the rows carry these columns.
                    // buildToHandleTaskResult overwrites each of them.
                    String queryFields = "entityname ,startname ,currentsubject currentsubject,currentsubject subject,name,sendername,entityname priorityshow,sendernameformat,startnameformat, taskid id,taskstate handlestate,billno,biztraceno,priority,type,STARTERID initiatorId,mobileformkey,processingmobilepage,processingpage,category,businesskey,businesskey url,businesskey billName,businesskey userImgUrl,businesskey openId ,groupnumber groupNumber,businesskey text,createdate";
                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(queryFields);
                }
                break;
            case "toApply":
                if(entityQueryParams.getMainEntityQueryParams() != null) {
                    // "activityid handletime" reserves handletime, which buildToApplyResult
                    // replaces with the elapsed time whenever createdate is present.
                    // processinstanceid is selected twice, once as procinstid and once under its
                    // own name, which is the key for grouping rows.
                    String toApplyFields = "id,processinstanceid procinstid,entrabillname,subject,subject subjectshow,activityname activitynameshow,presentassignee,entrabillname entrabillnameshow,billno, currenttaskid taskid,entityNumber,processdefinitionid procdefid,activityId,suspensionstate,createdate,businessKey,businessKey url,activityid totalhandleduration,activityid handletime,startuserid startUserId,businessKey initiatorId,businessKey text,businessKey category, processinstanceid,businessKey initiator,priorityshow priorityshow,businessKey userImgUrl,processtype";
                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(toApplyFields);
                }
                break;
            case "applyed":
                if(entityQueryParams.getMainEntityQueryParams() != null) {
                    // "id procinstid" is the process instance id that buildApplyedResult casts to
                    // Long to build the url.
                    String applyedQueryFields = " id procinstid,endtime endTime,businesskey,startuserid startUserId,entitynumber entityNumber,billno billNo,entrabillname billname,subject,startname,createdate,activityname,businesskey initiatorId,businesskey initiator,businesskey userImgUrl, businesskey openId,businesskey text ,businesskey url";
                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(applyedQueryFields);
                }
                break;
            default:
                break;
        }
    }

    /**
     * toHandle and handled pass the caller's orderBy through dealOrderBySqlFields. applyed always
     * sorts by createdate descending and ignores the caller's orderBy. toApply and other types set
     * no order here.
     */
    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {
        switch (processDataEntityQueryParams.getQueryType()) {
            case "toHandle":
                dealOrderBySqlFields("toHandle",entityQueryParams,processDataEntityQueryParams.getOrderBy());
                break;
            case "handled":
                dealOrderBySqlFields("handled",entityQueryParams,processDataEntityQueryParams.getOrderBy());
                break;
            case "applyed":
                entityQueryParams.getMainEntityQueryParams().setOrderBySql("createdate desc");
            default:
                break;
        }
    }

    /**
     * Adds nothing to the inherited filter building.
     */
    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        super.buildQFilters(entityQueryParams);

    }



    /**
     * Any type without a builder gets the raw rows back unchanged.
     */
    @Override
    protected DynamicObjectCollection buildQueryResult(DynamicObjectCollection ret) {
        switch (processDataEntityQueryParams.getQueryType()) {
            case "toHandle":
                return buildToHandleTaskResult(ret);
            case "handled":
                return  buildHandletaskResult(ret);
            case "toApply":
                return buildToApplyResult(ret);
            case "applyed":
                return  buildApplyedResult(ret);
            default:
                return ret;
        }

    }
    /**
     * Works in two passes over the rows. The first fills marks, url, billName and the state text,
     * and collects initiator ids. After one batch user lookup for all collected ids, the second
     * pass sets userImgUrl and openId.
     */
    private DynamicObjectCollection buildToHandleTaskResult(DynamicObjectCollection ret ) {
        // Maps handlestate codes to localized labels. A row whose state is empty or not in this
        // map gets an empty text.
        final Map<String, String> stateMap = new HashMap<String, String>();
        stateMap.put("dismissed", ResManager.loadKDString("被驳回", "TaskEntityManagerImpl_1", "bos-wf-engine", new Object[0]));
        stateMap.put("willApproval", ResManager.loadKDString("待审批", "TaskEntityManagerImpl_2", "bos-wf-engine", new Object[0]));
        stateMap.put("freeze", ResManager.loadKDString("已冻结", "TaskEntityManagerImpl_3", "bos-wf-engine", new Object[0]));
        stateMap.put("willHandled", ResManager.loadKDString("待处理", "TaskEntityManagerImpl_4", "bos-wf-engine", new Object[0]));
        // Marks for the current user, keyed by task id, excluding rule type folder. A task with
        // marks stores the whole set in priorityshow; a task without marks stores an empty string.
        Map<Long,Set<String>> markMap = super.getMark("b.fnumber name", processDataEntityQueryParams.getUserId(), "a.fruletype != 'folder'", "");
        Set<Long> user = new HashSet<Long>();
        for (DynamicObject dyObject :ret) {
            final Long taskid = dyObject.getLong("id");
            if(markMap.get(taskid)!=null){
                dyObject.set("priorityshow",markMap.get(taskid));
            }else{
                dyObject.set("priorityshow","");
            }
            // Only non-empty initiator ids go into the lookup set.
            if (WfUtils.isNotEmpty(dyObject.getLong(INITIATORID))) {
                user.add(dyObject.getLong(INITIATORID));
            }

            String category = dyObject.getString(CATEGORY);
            String pCaption = MessageServiceUtil.getPCCaption(dyObject.getString(STARTNAME), dyObject.getString("entityname"));
            String mCaption = MessageServiceUtil.getMBCaption(dyObject.getString("entityname"));
            // The url combines the PC and mobile processing pages, the task id and businesskey.
            // The flag is true only when the category is non-empty and counts as user-task-only.
            String url = MessageServiceUtil.buildWebPageForTaskUrl(dyObject.getString("processingpage"), dyObject.getString("processingmobilepage"), dyObject.getLong(("id")), "toHandle", dyObject.getString("businesskey"), WfUtils.isNotEmpty(category) && BpmnModelUtil.instanceofUserTaskOnly(category),pCaption,mCaption);
            dyObject.set("url",url);
            // Fills the localized pattern with the starter name as %1$s and the entity name as
            // %2$s.
            dyObject.set("billName", String.format(ResManager.loadKDString("%1$s发起的%2$s", "TaskEntityManagerImpl_5", "bos-wf-engine", new Object[0]), dyObject.getString(STARTNAME), dyObject.getString("entityname")));
            String state= dyObject.getString("handlestate");
            if ( WfUtils.isNotEmpty(state) && WfUtils.isNotEmpty(stateMap.get(state))) {
                dyObject.set("text",stateMap.get(state));
            }else{
                dyObject.set("text","");
            }
        }
        // 关联查询人员信息

        Map<String, Map<String, Object>> userInfoMap = ProcessAssistantUtil.queryUserInfo(user,null);
        for (DynamicObject dyObject :ret) {
            // 关联查询人员信息
            Long startUserId = dyObject.getLong(INITIATORID);
            // userInfoMap is keyed by the id as a string. A row whose initiator is missing from
            // the map, or whose initiator id is empty, gets empty userImgUrl and openId.
            if (WfUtils.isNotEmptyForMap(userInfoMap) && WfUtils.isNotEmpty(startUserId)) {
                Map<String, Object> userInfo = userInfoMap.get(startUserId.toString());
                dyObject.set("userImgUrl",userInfo != null ? userInfo.get("imgUrl") : "");
                dyObject.set("openId",userInfo != null ? userInfo.get("openId") : "");
            }else{
                dyObject.set("userImgUrl","");
                dyObject.set("openId","");
            }
        }
        return ret;
    }
    /**
     * A row with a start user records that id as initiatorId and maps it to startname for the
     * lookup. A row without one falls back to the requesting user's id, which is not added to
     * userIds. Every row gets the fixed completed label and an applied-view url.
     */
    private DynamicObjectCollection buildApplyedResult(DynamicObjectCollection ret) {
        Map<Long,String> userInfoMap = new HashMap<Long,String>();
        Set<Long> userIds = new HashSet<Long>();
        for (DynamicObject row : ret) {
            Long startUserId = row.getLong("startUserId");
            String startName = row.getString(STARTNAME);
            if(WfUtils.isNotEmpty(startUserId)) {
                userInfoMap.put(startUserId,startName);
                userIds.add(startUserId);
                row.set(INITIATORID,startUserId);
            }else{
                row.set(INITIATORID,processDataEntityQueryParams.getUserId());
            }
            row.set("text",ResManager.loadKDString("已完成","ProcessAssistantApplyedTasksCmd_1","bos-wf-engine",new Object[0]));
            row.set("url",MessageServiceUtil.buildWebPageUrlForMyApplyed((Long) row.get("procinstid")));
        }
        //关联查询人员信息
        Map<String, UserInfo> userInfos = ProcessAssistantUtil.queryUserInfos(userIds,userInfoMap);
        Iterator<DynamicObject> iteriter = ret.iterator();
        while (iteriter.hasNext()) {
            DynamicObject row = iteriter.next();
             String initiatorId = String.valueOf(row.get(INITIATORID));
             UserInfo userInfo = userInfos.get(initiatorId);
             if(userInfo != null) {
                  row.set("initiator",userInfo.getName());
                  row.set("userImgUrl",userInfo.getImgUrl());
                  row.set("openId",userInfo.getOpenId());

             }
        }
        return ret;
    }
    /**
     * Groups rows by process instance and builds a status text. A suspended process gets a fixed
     * label. An SSC approval gets a shared-approval state name. Otherwise the text gathers the
     * participant ids of the process's tasks, which are then turned into a "waiting for <names> to
     * handle/approve" text. If a process id appears twice, the map keeps the later row.
     */
    private DynamicObjectCollection buildToApplyResult(DynamicObjectCollection ret) {
        Map<String,DynamicObject> proinstMap = new LinkedHashMap<String,DynamicObject>();
        Set<Long> userIds = new HashSet<Long>();

        StringBuilder proinstIdsSB = new StringBuilder();
        for (DynamicObject o : ret) {
            Date date = o.getDate("createdate");
            if(date != null)
            {
                // For example, a createdate 90 minutes ago gives 5,400,000 ms, which formatTime
                // turns into the display value.
                long totalDuration = WfUtils.now().getTime()- date.getTime();
                String totalHour = WfUtils.formatTime(totalDuration);
                o.set("handletime",totalHour);
            }
            String url = MessageServiceUtil.buildWebPageForAuditTaskUrl(o.getLong("procinstid"), "toApply",o.getString("businessKey"));
            o.set("url",url);
            long startUserId = o.getLong("startUserId");
            // initiatorId becomes 0 when there is no start user, and the final lookup then uses
            // the key "0".
            o.set(INITIATORID, WfUtils.isNotEmpty(startUserId) ? startUserId : 0L);
            // Suspended processes are left out of the IN list, so no task row changes their text.
            // In the final loop the label is looked up as a user id, nothing is found, and the
            // label stays.
            if(ManagementConstants.SUSPENDED.getStateCode().equals(o.get("suspensionState"))) {
                o.set("text",ResManager.loadKDString("已挂起", "ExecutionEntityManagerImpl_2", "bos-wf-engine", new Object[0]));
            } else {
                proinstIdsSB.append(String.valueOf(o.get(PROCESSINSTANCEID)))
                        .append(',');
            }
            if (WfUtils.isNotEmpty(startUserId)) {
                userIds.add(startUserId);
            }
            // The same string key is rebuilt from each task row's procinstId to find its process.
            proinstMap.put(o.getLong(PROCESSINSTANCEID)+"",o);
        }

        if (proinstIdsSB.length() > 0) {
            // Drops the trailing comma: "101,102," becomes "(101,102)".
            String inProinstIds = "(" + proinstIdsSB.substring(0, proinstIdsSB.length()-1) + ")";
            // The LEFT JOIN yields one row per task–participant pair, and a null userId for a task
            // without participants.
            String sqlForUser =  "SELECT a.FUSERID userId,b.FPROCINSTID procinstId,b.fcategory category,b.fhandlestate handlestate from t_wf_task b LEFT JOIN t_wf_participant a ON a.FTASKID = b.FID WHERE b.FPROCINSTID in " + inProinstIds;
            try (DataSet dataSet = DB.queryDataSet("wf.wf_task.queryGridData", DBRoute.workflow, sqlForUser, null)) {
                Iterator<Row> iter = dataSet.iterator();
                while (iter.hasNext()) {
                    Row r = iter.next();

                    Long proinst = r.getLong("procinstId");
                    Long userId= r.getLong("userId");
                    String category = r.getString(CATEGORY);
                    if (WfUtils.isNotEmpty(proinst)) {
                        DynamicObject applyTask = proinstMap.get(proinst+"");
                        applyTask.set(CATEGORY,category);
                        // An SSC approval task replaces the process text with the shared-approval
                        // label and that task's state name, discarding any ids gathered before it.
                        if ("SSCApprove".equals(category)) {
                            applyTask.set("text", String.format(ResManager.loadKDString("共享审批%s",
                                    "ExecutionEntityManagerImpl_3", "bos-wf-engine", new Object[0]), GraphCodecUtils.getSSCStateName(String.valueOf(r.get("handlestate")))));
                        } else if (WfUtils.isEmpty(userId)){
                            // A task row without a participant adds nothing to the text or the
                            // lookup set.
                            continue;
                        } else if (WfUtils.isEmptyString(applyTask.get("text"))) {
                            applyTask.set("text", userId);
                        } else {
                            String text = applyTask.get("text").toString()+","+userId;
                            applyTask.set("text", text);
                        }
                        proinstMap.put(proinst+"",applyTask);
                        if (userId != null) {
                            userIds.add(userId);
                        }
                        if(applyTask != null) {
                            long inititor = applyTask.getLong(INITIATORID);
                            // The initiator joins the lookup set unless it equals this row's
                            // participant, which was just added.
                            if(inititor > 0 && (userId == null || inititor != userId.longValue())) {
                                userIds.add(inititor);
                            }
                        }
                    }
                }
            }
        }
        // When no user ids were collected, this step is skipped. Texts then stay as set above,
        // including empty ones, and initiator names are not filled.
        if (!userIds.isEmpty()) {
            Map<String, UserInfo> userInfo = ProcessAssistantUtil.queryUserInfos(userIds);
            UserInfo user = null;
            for (DynamicObject m :proinstMap.values()) {
                // A process whose tasks gave no participants and no SSC label is shown as running.
                if (WfUtils.isEmptyString(m.get("text"))) {
                    m.set("text", ResManager.loadKDString("正在运行", "ExecutionEntityManagerImpl_4", "bos-wf-engine", new Object[0]));
                } else {
                    String suffix = ResManager.loadKDString("处理", "ExecutionEntityManagerImpl_5", "bos-wf-engine", new Object[0]);
                    // The suffix is the approve wording when the stored category is an audit task,
                    // and the handle wording otherwise.
                    if (m.get(CATEGORY) != null && BpmnModelUtil.instanceofAuditTask(m.get(CATEGORY).toString())) {
                        suffix = ResManager.loadKDString("审批", "ExecutionEntityManagerImpl_6", "bos-wf-engine", new Object[0]);
                    }

                    String muserIds = m.get("text").toString();
                    // Joins up to three resolved names; ids with no user or no name are skipped
                    // and not counted. For "1,2,3,4" with all users known, the fourth pass sees j
                    // = 3 and uses the "and others" format with names 1–3. With exactly three
                    // names the loop ends without that format. If no name resolves, the text
                    // becomes empty.
                    if (muserIds.contains(",")) {

                        String[] ids = muserIds.split(",");
                        StringBuilder sb =new StringBuilder();
                        int j = 0;
                        String text ="";
                        for (int i = 0; i < ids.length; i++) {
                            if(j > 2){
                                text = String.format(ResManager.loadKDString("%1$s%2$s等%3$s", "ExecutionEntityManagerImpl_8", "bos-wf-engine", new Object[0]),WFMultiLangConstants.getWaiting(),sb.substring(0,sb.length()-1),suffix);
                                break;
                            }
                            user = userInfo.get(ids[i]);
                            if (WfUtils.isNotEmpty(ids[i]) && user != null && WfUtils.isNotEmpty(user.getName())) {
                                j++;
                                sb.append(user.getName());
                                sb.append(',');
                            }
                        }
                        if(WfUtils.isEmpty(text)){
                            if(sb.length() > 0){
                                text = WFMultiLangConstants.getWaiting() +sb.substring(0,sb.length()-1)+suffix;
                            }
                        }

                        m.set("text",text);
                    } else {
                        // A single id is replaced only when a named user is found; otherwise the
                        // raw id or the SSC text stays.
                        user = userInfo.get(muserIds);
                        if (user != null && WfUtils.isNotEmpty(user.getName())) {
                            m.set("text", WFMultiLangConstants.getWaiting() + user.getName() + suffix);
                        }
                    }

                }
                // The initiator's name and avatar come from the same lookup, using initiatorId as
                // a string key.
                user = userInfo.get(m.get(INITIATORID) + "");
                if (user != null) {
                    m.set("initiator",user.getName());
                    m.set("userImgUrl",user.getImgUrl());
                }
            }
        }
        // The clone keeps the collection's type. It is emptied and refilled from the map, so each
        // process appears once, in query order.
        DynamicObjectCollection re =  (DynamicObjectCollection) ret.clone();
        re.clear();
        re.addAll(proinstMap.values());
        return re;
    }
    /**
     * Relies on columns such as startnameformat, sendernameformat, currentsubject and d_type being
     * in the rows. buildQueryFields sets no field list for the handled type.
     */
    private DynamicObjectCollection buildHandletaskResult(DynamicObjectCollection ret) {
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        for (DynamicObject d : ret) {
            // When the display setting is on, a non-empty formatted name replaces the raw name. An
            // empty formatted value leaves the raw name in place.
            if (isDisplaySetting && WfUtils.isNotEmpty(d.getString(STARTNAME+"format"))) {
                //用已格式化的名称替换
                d.set(STARTNAME, d.get(STARTNAME+"format"));
            }
            if(isDisplaySetting && WfUtils.isNotEmpty(d.getString("sendername"+"format"))){
                //用已格式化的名称替换
                d.set("sendername", d.get("sendername"+"format"));
            }
            String category = d.getString(CATEGORY);
            String pCaption = MessageServiceUtil.getPCCaption(d.getString(STARTNAME),d.getString("entityname"));
            String mCaption = MessageServiceUtil.getMBCaption(d.getString("entityname"));
            // Built like the toHandle url, but with the handled view type.
            String url = MessageServiceUtil.buildWebPageForTaskUrl(d.getString("processingpage"),d.getString("processingmobilepage"),d.getLong("id"),"handled" , d.getString("businesskey"),WfUtils.isNotEmpty(category) && BpmnModelUtil.instanceofUserTaskOnly(category),pCaption,mCaption);
            d.set("url",url);
            // The subject is replaced only when currentsubject is non-empty.
            if (WfUtils.isNotEmpty(d.getString("currentsubject"))) {
                d.set("subject", d.getString("currentsubject"));
            }
            final String d_type=d.getString("d_type");

            // Only coordinate and forceReject change HANDLESTATE; any other d_type keeps the
            // queried state.
            if ("coordinate".equals(d_type)){
                // 被协调 改为 已处理
                d.set("HANDLESTATE","handled");
            }else if ("forceReject".equals(d_type)){
                // 被退回 直接展示
                d.set("HANDLESTATE",d_type);
            }
        }
        return ret;
    }

}
