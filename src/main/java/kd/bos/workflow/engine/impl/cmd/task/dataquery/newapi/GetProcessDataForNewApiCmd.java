/*
 * Serves the new-API message-center query by building its select fields, filters, result maps and
 * SQL filter pieces, all driven by the queryType and messageCenterParams fields, which must be set
 * beforehand. buildQueryFields fills default list fields from the message center service when none
 * are given, adds order-by keys for handled-style types and turns each field into a mapped select
 * expression. It then appends fixed columns for the handled and applyed types. buildQFilters joins
 * a handled-user filter, an optional delegate filter and the main entity filters. buildQueryResult
 * reads back exactly the list fields, adding a localized state description.
 */
package kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.WorkflowFormService;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.ProcessDataCollectorCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.EntityQueryParams;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class GetProcessDataForNewApiCmd<T> extends ProcessDataCollectorCmd {

    protected String queryType;
    protected MessageCenterParams messageCenterParams;
    public Log logger = LogFactory.getLog(this.getClass());


    @Override
    public T execute(CommandContext commandContext) {
        return null;
    }

    @Override
    protected void buildQueryFields(EntityQueryParams entityQueryParams) {
        // Null or empty list fields are replaced with the service defaults for this query type.
        // This happens before the null check below, so messageCenterParams is changed even when
        // entityQueryParams is null.
        if (messageCenterParams.getListFields() == null || messageCenterParams.getListFields().size() == 0) {
            messageCenterParams.setListFields(getMessasgeCenterFields(queryType));
        }

        if (entityQueryParams == null) return;
        // Must run before getQueryFields, because it widens the list fields that getQueryFields
        // turns into select expressions.
        dealQueryFieldsByOrderBy();

        getQueryFields(entityQueryParams);
        String queryField = "";
        switch (queryType) {
            case "handled":
                // For handled, "type d_type,time" is added: the type column under the alias
                // d_type, plus time.
                queryField = "type d_type,time";
                break;
            case "applyed":
                // handletimemillis comes from realdurationinmillis only when both calendar
                // settings are true, otherwise from durationinmillis. With both on the added text
                // is "realdurationinmillis handletimemillis ,durationinmillis
                // totalhandledurationmillis,durationinmillis duration, realdurationinmillis
                // realduration".
                boolean isOpenWorkCalendar = WfConfigurationUtil.getIsOpenWorkCalendar();
                if (isOpenWorkCalendar && WfConfigurationUtil.enableWorkCalendar()) {
                    queryField = queryField + "realdurationinmillis handletimemillis ,";
                } else {
                    queryField = queryField + "durationinmillis handletimemillis,";
                }
                queryField = queryField + "durationinmillis totalhandledurationmillis,";
                queryField = queryField + "durationinmillis duration, realdurationinmillis realduration";
                break;

        }

        String sql = entityQueryParams.getMainEntityQueryParams().getQueryALLFields();
        // Extra columns are appended only when a base field list exists; a null base stays null.
        if (WfUtils.isNotEmpty(queryField) && entityQueryParams.getMainEntityQueryParams().getQueryALLFields() != null) {
            sql = sql + "," + queryField;
        }
        entityQueryParams.getMainEntityQueryParams().setQueryALLFields(sql);
    }

    private List<String> getMessasgeCenterFields(String querytype) {
        IMessageCenterService service = (IMessageCenterService) ServiceFactory.getService("MessageCenterService");
        List<Map<String, String>> fieldsMap = service.getTaskAndMessageFields(querytype);
        List<String> fields = new ArrayList<>(fieldsMap.size());
        for (Map<String, String> map : fieldsMap) {
            // Only the "fieldKey" value of each field description is kept, in service order.
            fields.add(map.get("fieldKey"));
        }
        return fields;
    }

    private void getQueryFields(EntityQueryParams entityQueryParams) {

        // Loading the fields into a HashSet drops duplicates, so the select order does not follow
        // the list order.
        Set<String> listFields = new HashSet<>(this.messageCenterParams.getListFields());
        Map<String, String> formFieldMap = getFilterFieldsMapping(queryType);
        //按字段映射拼接查询字段，映射名作为源字段、列表字段名作为别名
        StringBuilder stringBuilder = new StringBuilder();
        for (String fieldName : listFields) {
            if (WfUtils.isNotEmpty(fieldName)) {
                // A mapped field becomes "source alias": a field "a" mapped to "x" yields "x a",
                // while an unmapped field "b" yields just "b". The alias keeps result keys equal
                // to the list field names.
                String newName = formFieldMap.get(fieldName);
                String fieldsql = newName + " " + fieldName;
                if (WfUtils.isEmpty(newName)) {
                    //无映射时直接使用字段逻辑名查询
                    fieldsql = fieldName;
                }
                stringBuilder.append(fieldsql).append(",");
            }
        }
        // The trailing comma is cut off. When no field qualifies, the existing select list is left
        // unchanged.
        if (stringBuilder.length() > 0) {
            String re = stringBuilder.toString();
            re = re.substring(0, re.length() - 1);
            entityQueryParams.getMainEntityQueryParams().setQueryALLFields(re);
        }
    }

    @Override
    protected void buildOrderBy(EntityQueryParams entityQueryParams) {

    }

    @Override
    protected void buildQFilters(EntityQueryParams entityQueryParams) {
        // Filters added here come before the main entity's existing filters, which are appended
        // last.
        List<QFilter> filterScheme = new ArrayList<>();
        if ("handled".equals(queryType)) {
            List<String> type = getType();
            List<Object> executionType = getExecutionType();
            filterScheme.add(new QFilter("userid", "=", entityQueryParams.getUserId()).and(new QFilter("type", "in", type)).and(new QFilter("executiontype", "in", executionType)));
        }

        // This list only feeds the inherited call below; it is not itself added to filterScheme.
        List<QFilter> qFilterList = getQfilter(messageCenterParams, this.queryType);
        if (qFilterList == null) {
            qFilterList = new ArrayList<>();
        }
        Map<String, Object> params = messageCenterParams.getParams();

        dealQFilterByQueryType(queryType, entityQueryParams, qFilterList);
        boolean isDelegate;
        if (params != null && params.size() > 0) {
            Object queryDelegate = params.get("queryDelegate");
            isDelegate = false;
            // A String counts only if Boolean.parseBoolean accepts it, so "TRUE" passes and "yes"
            // does not. A Boolean is used as is, and any other type leaves delegation off.
            if (queryDelegate instanceof String) {
                isDelegate = Boolean.parseBoolean((String) queryDelegate);
            } else if (queryDelegate instanceof Boolean) {
                isDelegate = (Boolean) queryDelegate;
            }
            //委托查询创建人和申请人
            if (isDelegate && ("toApply".equals(this.queryType) || "applyed".equals(this.queryType))) {
                // A delegate apply query matches rows where the user is either the starter or the
                // creator. The entity user id is then cleared so only this filter identifies the
                // user.
                filterScheme.add(new QFilter("startuserid", "=", messageCenterParams.getUserId()).or(new QFilter("creatorid", "=", messageCenterParams.getUserId())));
                entityQueryParams.setUserId(null);
            }
        }
        if (CollectionUtils.isNotEmpty(entityQueryParams.getMainEntityQueryParams().getQFilter())) {
            filterScheme.addAll(entityQueryParams.getMainEntityQueryParams().getQFilter());
        }
        entityQueryParams.getMainEntityQueryParams().setQFilter(filterScheme);
    }

    @Override
    protected Map<String, Object> buildQueryResult(DynamicObjectCollection dynamicObjects) {

        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> listRe = new ArrayList<>();
        result.put("data", listRe);
        // A null collection still gives a map with an empty "data" list.
        if (dynamicObjects == null) {
            return result;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> re = new HashMap<>();
            for (String fieldName : this.messageCenterParams.getListFields()) {
                if (WfUtils.isNotEmpty(fieldName)) {
                    Object value = dynamicObject.get(fieldName);
                    re.put(fieldName, value);
                    // handlestate and suspensionstate both write to handlestatedesc, so if both
                    // are listed the later one in list order wins. The cast requires the stored
                    // value to be a String.
                    if ("handlestate".equals(fieldName) || "suspensionstate".equals(fieldName)) {
                        re.put("handlestatedesc", this.getHandleStateDesc(value == null ? "" : (String) value));
                    }
                }
            }
            listRe.add(re);
        }
        return result;
    }

    /**
     * Maps state codes, including the suspension codes "1" and "2", to localized labels. An
     * unknown code, or the empty string used for null, gives null.
     */
    private String getHandleStateDesc(String handleState) {
        switch (handleState) {
            case "dismissed":
                return ResManager.loadKDString("被驳回", "GetProcessDataForNewApiListCmd_1", "bos-wf-engine", new Object[0]);
            case "willApproval":
                return ResManager.loadKDString("待审批", "GetProcessDataForNewApiListCmd_2", "bos-wf-engine", new Object[0]);
            case "freeze":
                return ResManager.loadKDString("已冻结", "GetProcessDataForNewApiListCmd_3", "bos-wf-engine", new Object[0]);
            case "willHandled":
                return ResManager.loadKDString("待处理", "GetProcessDataForNewApiListCmd_4", "bos-wf-engine", new Object[0]);
            case "unConverted":
                return ResManager.loadKDString("待转换", "GetProcessDataForNewApiListCmd_5", "bos-wf-engine", new Object[0]);
            case "converted":
                return ResManager.loadKDString("已转换", "GetProcessDataForNewApiListCmd_6", "bos-wf-engine", new Object[0]);
            case "converting":
                return ResManager.loadKDString("转换中", "GetProcessDataForNewApiListCmd_7", "bos-wf-engine", new Object[0]);
            case "manualSuspended":
                return ResManager.loadKDString("已挂起", "GetProcessDataForNewApiListCmd_8", "bos-wf-engine", new Object[0]);
            case "approve":
                return ResManager.loadKDString("已同意", "GetProcessDataForNewApiListCmd_9", "bos-wf-engine", new Object[0]);
            case "reject":
                return ResManager.loadKDString("已驳回", "GetProcessDataForNewApiListCmd_10", "bos-wf-engine", new Object[0]);
            case "forceReject":
                return ResManager.loadKDString("已强制驳回", "GetProcessDataForNewApiListCmd_11", "bos-wf-engine", new Object[0]);
            case "terminate":
                return ResManager.loadKDString("已终止", "GetProcessDataForNewApiListCmd_12", "bos-wf-engine", new Object[0]);
            case "handled":
                return ResManager.loadKDString("已处理", "GetProcessDataForNewApiListCmd_13", "bos-wf-engine", new Object[0]);
            case "1":
                return ResManager.loadKDString("正在运行", "GetProcessDataForNewApiListCmd_14", "bos-wf-engine", new Object[0]);
            case "2":
                return ResManager.loadKDString("挂起", "GetProcessDataForNewApiListCmd_15", "bos-wf-engine", new Object[0]);
            default:
                return null;
        }
    }

    protected Map<String, List<Object>> buildQFiltersToSql(boolean isFormCount) {
        Map<String, List<Object>> filterSqlAndParams = new HashMap<>();
        // Builds SQL filter text and parameters from the message-center filters. An empty filter
        // list returns an empty map at once, before any handle-state analysis.
        List<QFilter> scheme = getQfilter(messageCenterParams, this.queryType);
        if (scheme == null) {
            scheme = new ArrayList<>();
        }
        if (scheme.size() == 0) {
            return filterSqlAndParams;
        }
        WorkflowFormService workflowFormService = WorkflowFormService.create();
        for (QFilter qp : scheme) {
            // Each filter goes through handle-state analysis before any SQL builder sees it.
            workflowFormService.analyzeHandlestateFilter(qp);
        }

        if (!"toHandle".equals(queryType) && !"transferToHandle".equals(queryType) && !"delegateToHandle".equals(queryType)) {
            // && binds tighter than ||, so transferHandled always uses the handled builder.
            // handled and delegateHandled use it only when single-table history query is off or
            // the comment update is incomplete. Types such as toApply and applyed fall through
            // with an empty map.
            if ("transferHandled".equals(queryType) || ("handled".equals(queryType) || "delegateHandled".equals(queryType))
                    && (!WfConfigurationUtil.isHiTaskSingleTableQuery() || !WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete())) {
                filterSqlAndParams = WorkflowFormService.create().buildHandledTaskFilter(queryType, scheme, isFormCount);
            }
        } else {
            // The three to-handle types share one builder, fixed to the wf_msg_center source.
            filterSqlAndParams = WorkflowFormService.create().buildToHandleFilter(queryType, "wf_msg_center", scheme, true, isFormCount);
        }

        return filterSqlAndParams;
    }

    private void dealQueryFieldsByOrderBy() {
        // Applies only to delegateHandled, handled and applyed, and only when both the list fields
        // and the order-by fields are non-empty.
        if (("delegateHandled".equals(queryType) || "handled".equals(queryType) || "applyed".equals(queryType)) && messageCenterParams.getListFields() != null && messageCenterParams.getListFields().size() > 0
                && messageCenterParams.getOrderByFields() != null && messageCenterParams.getOrderByFields().size() > 0) {
            List<String> fie = new ArrayList<>();
            fie.addAll(messageCenterParams.getListFields());
            for (Map.Entry<String, String> field : messageCenterParams.getOrderByFields().entrySet()) {
                // Each order-by key not already listed is added after the existing fields, so
                // every sort column is also selected. The original order is kept and duplicates
                // are skipped.
                if (!fie.contains(field.getKey())) {
                    fie.add(field.getKey());
                }
            }

            messageCenterParams.setListFields(fie);
        }
    }
}
