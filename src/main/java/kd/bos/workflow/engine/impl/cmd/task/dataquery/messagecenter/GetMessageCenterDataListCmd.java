/*
 * Builds and runs the message-center workflow list query for one user and one query type, then
 * reshapes the returned rows for display. execute copies the query type, user and paging from
 * processDataEntityQueryParams into a fresh EntityQueryParams, then calls buildQFilters,
 * buildQueryFields and buildOrderBy, each of which reads the same query type, and hands the result
 * to GetProcessAndTaskDatasCmd. buildQueryResult then dispatches on the query type to a helper
 * that edits rows in place. The edits swap in formatted names, join task-mark numbers into
 * priorityshow, copy business fields or compute elapsed time. The two transfer types return the
 * collection produced by mergeTransferTaskByTime instead of the input collection.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.messagecenter;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.format.FormatObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.GetProcessAndTaskDatasCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntityImpl;
import kd.bos.workflow.feature.taskfield.util.TaskExtendFieldUtil;

/**
 * Query command whose whole state is the inherited schemeName and processDataEntityQueryParams
 * fields; every build step and result helper reads the query type from the latter.
 */
public class GetMessageCenterDataListCmd extends GetProcessDataForMessageCenteCmd<DynamicObjectCollection> {

    /**
     * Both fields must be set here, because execute and every helper dereference
     * processDataEntityQueryParams without a null check.
     */
    public GetMessageCenterDataListCmd(String schemeName, ProcessDataEntityQueryParams processDataEntityQueryParams) {
        this.schemeName = schemeName;
        this.processDataEntityQueryParams = processDataEntityQueryParams;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        EntityQueryParams entityQueryParams = new EntityQueryParams();
        entityQueryParams.setQueryType(processDataEntityQueryParams.getQueryType());
        entityQueryParams.setUserId(processDataEntityQueryParams.getUserId());
        // The main entity query object depends on the query type; buildQueryFields writes the
        // select list into it, and only the toApply and applyed branches tolerate it being null.
        entityQueryParams.setMainEntityQueryParams(getMainEntityQueryObj(processDataEntityQueryParams.getQueryType()));
        entityQueryParams.setEndType("pc");
        entityQueryParams.setSource("messageCenter");
        // Filters are built first from the same params object; the later steps only add paging,
        // fields and ordering.
        buildQFilters(entityQueryParams);
        entityQueryParams.setLimit(processDataEntityQueryParams.getLimit());
        entityQueryParams.setStart(processDataEntityQueryParams.getStart());

        buildQueryFields(entityQueryParams);
        buildOrderBy(entityQueryParams);

        // The actual database work is delegated here; the rows it returns are then edited or
        // replaced by buildQueryResult.
        DynamicObjectCollection datas = new GetProcessAndTaskDatasCmd(entityQueryParams).execute(commandContext);

        return buildQueryResult(datas);
    }

    @Override
    protected void buildQueryFields(EntityQueryParams entityQueryParams) {
        // Each branch writes a comma-separated "column alias" list, so later helpers can read
        // renamed columns such as "id" or "handlestate"; an unknown query type leaves the field
        // list untouched.
        switch (processDataEntityQueryParams.getQueryType()) {
            case "toHandle":
                StringBuilder queryFields = new StringBuilder();
                // An explicit entity number wins; the bill type is used only when the entity
                // number is empty.
                String taskBillEntity = WfUtils.isNotEmpty(processDataEntityQueryParams.getEntityNumber()) ? processDataEntityQueryParams.getEntityNumber() : processDataEntityQueryParams.getBillType();
                JSONObject json = TaskExtendFieldUtil.getTaskBusinessEntityFields(entityQueryParams.getMainEntityQueryParams().getEntityNumber(), taskBillEntity);
                // The business field string is spliced between "sourcename," and " processtype",
                // so the list stays well formed only when that string is empty or ends with its
                // own comma.
                queryFields.append("ENTITYNAME ,STARTNAME ,CURRENTSUBJECT CURRENTSUBJECT,CURRENTSUBJECT SUBJECT,name,SENDERNAME,ENTITYNAME PRIORITYSHOW,SENDERNAMEFORMAT,STARTNAMEFORMAT, taskid id,taskstate handlestate,billno,biztraceno,priority,type,bizformat,createdate,").append("sourcename,").append(json.getString("taskBusinessFieldStr")).append(" processtype");
                entityQueryParams.getMainEntityQueryParams().setQueryALLFields(queryFields.toString());
                break;
            case "handled":
                String billEntity = WfUtils.isNotEmpty(processDataEntityQueryParams.getEntityNumber()) ? processDataEntityQueryParams.getEntityNumber( ) : processDataEntityQueryParams.getBillType();
                // Handled tasks set only a partial field list: with no business fields needed it
                // is just "bizformat,processtype".
                String queryField = "bizformat,";
                if (TaskExtendFieldUtil.isNeedQueryBusinessField(billEntity)) {
                    JSONObject jsonObject = TaskExtendFieldUtil.getTaskBusinessEntityFields(entityQueryParams.getMainEntityQueryParams().getEntityNumber(), billEntity);
                    queryField += jsonObject.getString("taskBusinessFieldStr");
                }
                queryField += "processtype";
                entityQueryParams.getMainEntityQueryParams().setQueryPartFields(queryField);
                break;
            case "toApply":
                if(entityQueryParams.getMainEntityQueryParams() != null) {
                    String toApplyFields = "id,processinstanceid procinstid,entrabillname,subject,subject subjectshow,activityname activitynameshow,presentassignee,entrabillname entrabillnameshow,billno, currenttaskid taskid,entityNumber,processdefinitionid procdefid,activityId,suspensionstate,createdate,businessKey,businessKey url,activityid totalhandleduration,activityid handletime,startuserid startUserId,businessKey initiatorId,businessKey text,businessKey category, processinstanceid,businessKey initiator,priorityshow priorityshow,businessKey userImgUrl,processtype";
                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(toApplyFields);
                }
                break;
            case "applyed":
                if(entityQueryParams.getMainEntityQueryParams() != null) {
                    String applyedQueryFields = "id, entrabillname entrabillnameshow ,subject subjectshow ,billno,createdate,endtime,processtype,durationinmillis duration, realdurationinmillis realduration,priorityshow,name proandversion,businesskey handletime,businesskey totalhandleduration ,entrabillname,subject,";
                    // Both the calendar switch and enableWorkCalendar must be true for
                    // handletimemillis to come from the working-calendar duration; otherwise the
                    // plain elapsed duration is used. totalhandledurationmillis always uses the
                    // plain duration.
                    boolean isOpenWorkCalendar = WfConfigurationUtil.getIsOpenWorkCalendar(); //功能拦截,判断工作日历是否开启
                    if(isOpenWorkCalendar && WfConfigurationUtil.enableWorkCalendar()) {
                        applyedQueryFields += "realdurationinmillis handletimemillis ,";
                    }else {
                        applyedQueryFields += "durationinmillis handletimemillis,";
                    }
                    applyedQueryFields += "durationinmillis totalhandledurationmillis";
                    entityQueryParams.getMainEntityQueryParams().setQueryALLFields(applyedQueryFields);
                }
                break;
            case "transferToHandle":
                // Transfer rows alias the assignee columns as SENDERNAME and SENDERNAMEFORMAT, so
                // the sender-name swap in specialHandleProperties reads the assignee.
                String transferToHandle = "ENTITYNAME ,STARTNAME ,CURRENTSUBJECT CURRENTSUBJECT,CURRENTSUBJECT SUBJECT,activityname name,assignee SENDERNAME,ENTITYNAME PRIORITYSHOW,assigneeformat SENDERNAMEFORMAT,STARTNAMEFORMAT, taskid id,taskstate handlestate,billno,priority,createdate,sourcename";
                entityQueryParams.getMainEntityQueryParams().setQueryALLFields(transferToHandle);
                break;
            case "transferHandled":
                String transferHandled = "entityname ,startname ,CURRENTSUBJECT CURRENTSUBJECT,CURRENTSUBJECT SUBJECT,activityname name,SENDERNAME,presentassignee ,STARTNAMEFORMAT, taskid id,taskstate handlestate,billno,priority,createdate,endtime,type,sourcename";
                entityQueryParams.getMainEntityQueryParams().setQueryALLFields(transferHandled);
                break;
            case "delegateHandled":
                // The trustee comes from the assignee column and endtime from the time column,
                // which getDelegateHandledResult later overrides with usernameformatter when
                // display formatting is on.
                String delegateToHandle = "taskid id, billno,entityname,startname ,currentsubject subject,handlestate,activityname name,sendername,createdate,delegateid,assignee trustee,time endtime,presentassignee,sendernameformat,startnameformat,usernameformatter,sourcename";
                entityQueryParams.getMainEntityQueryParams().setQueryALLFields(delegateToHandle);
                break;
            case "delegateToHandle":
                // The trustee comes from username and createdate is selected twice, once as
                // delegatetime and once under its own name.
                String delegateHandled = "taskid id,billno,taskstate handlestate,ENTITYNAME ,STARTNAME ,CURRENTSUBJECT CURRENTSUBJECT,CURRENTSUBJECT SUBJECT,name,username trustee,ENTITYNAME PRIORITYSHOW,usernameformatter,startnameformat,createdate delegatetime,createdate createdate,sourcename";
                entityQueryParams.getMainEntityQueryParams().setQueryALLFields(delegateHandled);
                break;
        }
    }



    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        // Keeps the base filter logic unchanged; the override exists only as a hook.
        super.buildQFilters(entityQueryParams);
    }

    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {
        // Only applyed forces an end-time sort. An empty order becomes "endtime desc"; "createdate
        // asc" becomes "createdate asc,endtime desc". Any order already mentioning endtime, even
        // "endtime asc", is kept as given.
        String orderBySql = processDataEntityQueryParams.getOrderBy();
        if("applyed".equals(processDataEntityQueryParams.getQueryType())){
            if(WfUtils.isEmpty(orderBySql)) {
                orderBySql = "endtime desc";
            }else {
                if(!orderBySql.contains("endtime")) {
                    orderBySql = orderBySql + ",endtime desc";
                }
            }
        }
        // Every query type, including those with no default order, passes through
        // dealOrderBySqlFields with the possibly extended order string.
        dealOrderBySqlFields(processDataEntityQueryParams.getQueryType(),entityQueryParams,orderBySql);
    }

    @Override
    protected DynamicObjectCollection buildQueryResult(DynamicObjectCollection dynamicObjects) {
        // Most branches edit the rows in place and fall through to return the same collection; the
        // transfer branches return a merged collection, and the default leaves the rows unchanged.
        switch (processDataEntityQueryParams.getQueryType()) {
            case "toHandle":
                getToHandleResult(dynamicObjects);
                break;
            case "transferToHandle":
                return getTransferToHandle(dynamicObjects);
            case "delegateToHandle":
                getDelagateToHandle(dynamicObjects);
                break;
            case "handled":
                getHandledTaskResult(dynamicObjects);
                break;
            case "transferHandled":
                return getTransferHandledResult(dynamicObjects);
            case "delegateHandled":
                getDelegateHandledResult(dynamicObjects);
                break;
            case "toApply":
                getToApplyResult(dynamicObjects);
                break;
            case "applyed":
                getApplyedResult(dynamicObjects);
                break;
            default:
        }
        return dynamicObjects;
    }



    /**
     * Fills priorityshow from the user's task marks, excluding folder rules, ordered by rule
     * priority descending. When a task has no marks, its numeric priority is looked up among
     * priority-category marks instead. It also swaps in formatted names and copies or formats
     * business fields.
     */
    private void getToHandleResult(DynamicObjectCollection ret) {
        Map<Long, Set<String>> markMap = getMark("b.fnumber name", processDataEntityQueryParams.getUserId(), "a.fruletype != 'folder'", "a.fpriority desc");
        String billEntityNumber = StringUtils.isNotBlank(processDataEntityQueryParams.getEntityNumber()) ? processDataEntityQueryParams.getEntityNumber() : processDataEntityQueryParams.getBillType();
        // Field mapping here is resolved against the participant entity, regardless of which main
        // entity buildQueryFields used.
        JSONObject json = TaskExtendFieldUtil.getTaskBusinessEntityFields("wf_participant", billEntityNumber);
        Map<Long, Set<String>> markValueMap = getMarkValueMap();
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        // Loaded lazily, at most once per call, for the current request user, and only if some row
        // has a non-blank bizformat.
        FormatObject formatObject = null;
        for (DynamicObject taskData : ret) {
            Long taskid = taskData.getLong("id");
            if (isDisplaySetting && WfUtils.isNotEmpty(taskData.getString("startnameformat"))) {
                taskData.set("startname", taskData.get("startnameformat"));
            }
            if (isDisplaySetting && WfUtils.isNotEmpty(taskData.getString("sendernameformat"))) {
                taskData.set("sendername", taskData.get("sendernameformat"));
            }
            if (markMap.get(taskid) != null) {
                Set<String> set = markMap.get(taskid);
                // When a task carries both marks, urgency hides important. The removal edits the
                // set held in markMap, so it applies once per task id.
                if (set.contains(TaskMarkEntityImpl.NUMBER_URGENCY)) {
                    set.remove(TaskMarkEntityImpl.NUMBER_IMPORTANT);
                }
                Iterator it = set.iterator();
                StringBuilder str = new StringBuilder();
                while(it.hasNext()) {
                    str.append(String.valueOf(it.next())).append(",");
                }
                String value = str.toString();
                // Drops the trailing comma left by the loop. Marks {urgency, x} give "urgency,x,",
                // which becomes "urgency,x"; an empty set gives "".
                value = value.length() == 0 ? (value = "") : value.substring(0, value.length() - 1);
                taskData.set("priorityshow", value);
            } else {
                Long priority = taskData.getLong("priority");
                // The fallback applies only when the row has a priority and that exact value
                // exists in the priority mark map; any other case clears priorityshow to "".
                if (null != priority && null != markValueMap && !markValueMap.isEmpty() && markValueMap.get(priority) != null) {
                    // Stores the single-number set that getMarkValueMap built for that priority
                    // value.
                    taskData.set("priorityshow", markValueMap.get(priority));
                } else {
                    taskData.set("priorityshow", "");
                }
            }
            // fieldRelateFormatField maps each queried business column to its display column.
            // Values are copied for every row before formatting, and formatting runs only for rows
            // with a bizformat.
            if (!json.getJSONObject("fieldRelateFormatField").isEmpty()) {
                // 处理业务字段
                for (Map.Entry<String, Object> property : json.getJSONObject("fieldRelateFormatField").entrySet()) {
                    taskData.set((String) property.getValue(), taskData.get(property.getKey()));
                }
                if (org.apache.commons.lang.StringUtils.isNotBlank(taskData.getString("bizformat"))) {
                    // 处理业务字段格式化
                    if (formatObject == null) {
                        formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
                    }
                    TaskExtendFieldUtil.formatTaskBusinessFieldVlue(taskData, json.getJSONObject("fieldRelateFormatField"), formatObject);
                }
            }
        }
    }

    /**
     * Null or empty input is returned untouched, without querying marks.
     */
    private DynamicObjectCollection getTransferToHandle(DynamicObjectCollection ret) {
        if (ret == null || ret.size() == 0) {
            return ret;
        }
        // Both placeholders are bound to the same user. Marks are limited to tasks that user owns
        // in the handle log, excluding admin forwards and the folder, pass and priority rule
        // types. They are ordered by rule priority descending so the LinkedHashSet keeps that
        // order.
        String markSql = "select a.ftaskid taskid,b.fnumber name from t_wf_rtrelation a INNER JOIN t_wf_taskmark b ON a.FMARKID = b.fid and a.fruletype != 'folder' and a.fruletype != 'pass' and a.fruletype != 'priority' where a.ftaskid in (select distinct ftaskid taskid from t_wf_taskhandlelog c where c.FOWNERID = ?  AND c.fisadminforward = '0') and a.FUSERID = ? order by a.fpriority desc;";
        Object[] markSqlParams = new Object[]{processDataEntityQueryParams.getUserId(), processDataEntityQueryParams.getUserId()};
        Map<Long, Set<String>> markMap = new HashMap();
        // Any failure while reading marks is logged and swallowed; the rows are still processed
        // with whatever marks were collected, possibly none, which leaves priorityshow empty.
        try {
            DataSet markSqlDs = DB.queryDataSet("WfTaskCenterCustom.queryGridData", DBRoute.workflow, markSql, markSqlParams);
            Throwable e = null;
            try {
                Iterator iter = markSqlDs.iterator();
                while(iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long taskid = row.getLong("taskid");
                    if (markMap.containsKey(taskid)) {
                        Set<String> values = (Set) markMap.get(taskid);
                        values.add(row.getString("name"));
                    } else {
                        // An insertion-ordered set keeps the SQL's priority order when the names
                        // are joined later.
                        Set<String> values = new LinkedHashSet();
                        values.add(row.getString("name"));
                        markMap.put(taskid, values);
                    }
                    String value = row.getString("name");
                    if (WfUtils.isNotEmpty(value)) {
                        if (markMap.containsKey(taskid)) {
                            Set<String> values = (Set) markMap.get(taskid);
                            values.add(value);
                        } else {
                            Set<String> values = new HashSet();
                            values.add(value);
                            markMap.put(taskid, values);
                        }
                    }
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                // The data set is always closed. If the loop had already thrown, a failure from
                // close is attached as suppressed, so the first exception is the one rethrown.
                if (markSqlDs != null) {
                    if (e != null) {
                        try {
                            markSqlDs.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        markSqlDs.close();
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        // The "transfer" key enables the start-name and sender-name swaps; the result is then
        // merged by time into the collection that is returned.
        specialHandleProperties(ret, markMap, "transfer");
        return mergeTransferTaskByTime(ret);
    }

    private void getDelagateToHandle(DynamicObjectCollection ret) {
        // Delegate marks also exclude the delegate and priority rule types, so only the remaining
        // marks show in priorityshow.
        Map<Long, Set<String>> markMap = getMark("b.fnumber name", processDataEntityQueryParams.getUserId(), " a.fruletype != 'folder' and a.fruletype != 'delegate' and a.fruletype != 'priority'", "a.fpriority desc");
        specialHandleProperties(ret, markMap, "delegate");
    }

    /**
     * Maps each priority-category mark's value, parsed as a Long, to a one-element set holding its
     * number. Entries with a null or empty value or number are skipped. When two marks share a
     * value, the later entry overwrites the earlier one, and a non-numeric value makes
     * Long.valueOf throw.
     */
    private Map<Long, Set<String>> getMarkValueMap() {
        QFilter[] filters = new QFilter[] { new QFilter("categorynumber", "=", "priority")};
        Map<Object, DynamicObject> taskMarkMap = BusinessDataServiceHelper.loadFromCache("wf_taskmark", "number,value", filters);
        if (null == taskMarkMap || taskMarkMap.isEmpty()) {
            // Nothing cached yields an immutable empty map; getToHandleResult then treats every
            // task as having no priority mark.
            return Collections.EMPTY_MAP;
        }
        Map<Long, Set<String>> markValueMap = new HashMap(taskMarkMap.size());
        DynamicObject dynObj = null;
        Object value = null;
        Object number = null;
        Set<String> numbers = null;
        Set<Map.Entry<Object, DynamicObject>> entrySet = taskMarkMap.entrySet();
        Iterator<Map.Entry<Object, DynamicObject>> entryIte = entrySet.iterator();
        Map.Entry<Object, DynamicObject> entry = null;
        while (entryIte.hasNext()) {
            entry = entryIte.next();
            if (null == entry) {
                continue;
            }
            dynObj = entry.getValue();
            if (null == dynObj) {
                continue;
            }
            value = dynObj.get("value");
            if (null == value || WfUtils.isEmptyString(value)) {
                continue;
            }
            number = dynObj.get("number");
            if (null == number || WfUtils.isEmptyString(number)) {
                continue;
            }
            numbers = new HashSet();
            numbers.add(number.toString());
            markValueMap.put(Long.valueOf(value.toString()), numbers);
        }
        return markValueMap;
    }

    private DynamicObjectCollection getTransferHandledResult(DynamicObjectCollection ret) {
        if (ret == null || ret.size() == 0) {
            return ret;
        }
        // Transfer-handled rows only get the start-name swap before being merged by time.
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        for (int i = 0; i < ret.size(); i++) {
            DynamicObject dyObject = ret.get(i);
            String startNameFormat = dyObject.getString("startnameformat");
            if (isDisplaySetting && WfUtils.isNotEmpty(startNameFormat)) {
                dyObject.set("startname", startNameFormat);
            }
        }
        return mergeTransferTaskByTime(ret);
    }

    private void getDelegateHandledResult(DynamicObjectCollection resultDynamicObjectCollection) {
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        for (DynamicObject resultDynamicObject : resultDynamicObjectCollection) {
            // Each swap checks for a null row and the property first, because the delegate field
            // list may not include every formatted column.
            if (resultDynamicObject != null && resultDynamicObject.containsProperty("startnameformat") && isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("startnameformat"))) {
                resultDynamicObject.set("startname", resultDynamicObject.getString("startnameformat"));
            }
            // The literal string "false" counts as no formatted value, so the raw trustee or
            // sender name is kept.
            if (resultDynamicObject != null && resultDynamicObject.containsProperty("usernameformatter") && isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("usernameformatter")) && !"false".equals(resultDynamicObject.getString("usernameformatter"))) {
                resultDynamicObject.set("trustee", resultDynamicObject.getString("usernameformatter"));
            }
            if (resultDynamicObject != null && resultDynamicObject.containsProperty("sendernameformat") && isDisplaySetting && WfUtils.isNotEmpty(resultDynamicObject.getString("sendernameformat")) && !"false".equals(resultDynamicObject.getString("sendernameformat"))) {
                resultDynamicObject.set("sendername", resultDynamicObject.getString("sendernameformat"));
            }
        }
    }

    /**
     * Per-row business field mappings are cached by separateStorageKey, because handled rows can
     * come from different history-comment entities; a null key is cached like any other.
     */
    private void getHandledTaskResult(DynamicObjectCollection ret) {
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        Map<String, JSONObject> extendFieldJsonMap = new HashMap();
        FormatObject formatObject = null;
        String billEntityNumber = StringUtils.isNotBlank(processDataEntityQueryParams.getEntityNumber()) ? processDataEntityQueryParams.getEntityNumber() : processDataEntityQueryParams.getBillType();
        for (DynamicObject d : ret) {
            String separateStorageKey = d.getString("separateStorageKey");
            JSONObject json = extendFieldJsonMap.get(separateStorageKey);
            if (json == null) {
                json = TaskExtendFieldUtil.getTaskBusinessEntityFields(EntityNumberConstant.getHiCommentEntityNumber(separateStorageKey), billEntityNumber);
                extendFieldJsonMap.put(separateStorageKey, json);
            }
            if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("startnameformat"))) {
                d.set("startname", d.get("startnameformat"));
            }
            if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("sendernameformat"))) {
                d.set("sendername", d.get("sendernameformat"));
            }
            String d_type = d.getString("d_type");
            // Coordinate records always show as handled, and forced rejections show their type;
            // every other d_type keeps the queried state.
            if ("coordinate".equals(d_type)) {
                d.set("HANDLESTATE", "handled");
            } else if ("forceReject".equals(d_type)) {
                d.set("HANDLESTATE", d_type);
            }
            if (isDisplaySetting && WfUtils.isNotEmpty(d.getString("currentsubject"))) {
                d.set("subject", d.getString("currentsubject"));
            }
            // Business fields are copied only when the bill entity needs them and an entity number
            // or bill type was actually supplied. Only keys present on the row are copied, since
            // the handled field list is partial.
            if (TaskExtendFieldUtil.isNeedQueryBusinessField(billEntityNumber) && (WfUtils.isNotEmpty(processDataEntityQueryParams.getEntityNumber()) || WfUtils.isNotEmpty(processDataEntityQueryParams.getBillType()))) {
                if (!json.getJSONObject("fieldRelateFormatField").isEmpty()) {
                    // 处理业务字段
                    for (Map.Entry<String, Object> property : json.getJSONObject("fieldRelateFormatField").entrySet()) {
                        if (d.containsProperty(property.getKey())) {
                            d.set((String) property.getValue(), d.get(property.getKey()));
                        }
                    }
                }
                if (d.containsProperty("bizformat") && WfUtils.isNotEmpty(d.getString("bizformat"))) {
                    // 处理业务字段格式化
                    if (formatObject == null) {
                        formatObject = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
                    }
                    TaskExtendFieldUtil.formatTaskBusinessFieldVlue(d, json.getJSONObject("fieldRelateFormatField"), formatObject);
                }
            }
        }
    }

    /**
     * For rows still awaiting approval, handletime is the time elapsed since creation: a row
     * created three hours ago gives 10,800,000 ms, which is passed to formatTime. Rows without a
     * createdate are left as they are.
     */
    private void getToApplyResult(DynamicObjectCollection ret) {
        for (DynamicObject o : ret) {
            Date date = o.getDate("createdate");
            if (date != null) {
                long totalDuration = WfUtils.now().getTime() - date.getTime();
                String totalHour = WfUtils.formatTime(totalDuration);
                o.set("handletime", totalHour);
            }
        }
    }

    /**
     * The key selects which display swaps run. Every key swaps the start name; "delegate" swaps
     * the trustee; "folder" and "transfer" swap the sender name; only "folder" also replaces the
     * subject with the current subject.
     */
    private void specialHandleProperties(DynamicObjectCollection ret, Map<Long, Set<String>> markMap, String key) {
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        for (DynamicObject dyObject : ret) {
            Long taskid = dyObject.getLong("id");
            // Null or empty mark sets clear priorityshow to "". Otherwise the marks are joined,
            // for example {urgency, x} gives "urgency,x", after urgency has hidden important.
            if (CollectionUtils.isNotEmpty(markMap.get(taskid))) {
                Set<String> values = (Set) markMap.get(taskid);
                if (values.contains(TaskMarkEntityImpl.NUMBER_URGENCY)) {
                    values.remove(TaskMarkEntityImpl.NUMBER_IMPORTANT);
                }
                String valueStr = org.apache.commons.lang.StringUtils.join(values, ",");
                dyObject.set("priorityshow", valueStr);
            } else {
                dyObject.set("priorityshow", "");
            }
            if (dyObject != null && isDisplaySetting && WfUtils.isNotEmpty(dyObject.getString("startnameformat"))) {
                dyObject.set("startname", dyObject.getString("startnameformat"));
            }
            if ("delegate".equals(key) && isDisplaySetting && WfUtils.isNotEmpty(dyObject.getString("usernameformatter")) && !"false".equals(dyObject.getString("usernameformatter"))) {
                dyObject.set("trustee", dyObject.getString("usernameformatter"));
            }
            if (("folder".equals(key) || "transfer".equals(key)) && isDisplaySetting && WfUtils.isNotEmpty(dyObject.getString("sendernameformat")) && !"false".equals(dyObject.getString("sendernameformat"))) {
                dyObject.set("sendername", dyObject.getString("sendernameformat"));
            }
            if ("folder".equals(key) && org.apache.commons.lang.StringUtils.isNotBlank(dyObject.getString("currentsubject"))) {
                dyObject.set("subject", dyObject.getString("currentsubject"));
            }
        }
    }
}
