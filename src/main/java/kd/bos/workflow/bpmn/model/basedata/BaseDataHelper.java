/*
 * Records which workflow roles and key auditors a process definition or dynamic configuration
 * scheme refers to, as rows in t_wf_basedatarefrecord and its locale table
 * t_wf_basedatarefrecord_l. recordBaseDataRef clears the old rows for a definition and scheme,
 * then hands every BaseDataRecord in the process's base-data map to the processor registered for
 * its type key, and a processor such as CirculateProcessor then calls recordParticipants. The
 * record methods build parameter rows and queue them as BatchSQLInfo on the
 * BaseDataRefRecordManager of the current CommandContext, so a command context must be active when
 * they run. Most public methods catch any exception and only log it.
 */
package kd.bos.workflow.bpmn.model.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordConstants;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 工作流设计器基础资料引用的处理工具类
 */
public class BaseDataHelper {

    /**
     * Private so the static helpers are reached only through the class.
     */
    private BaseDataHelper() {
    }

    /**
     * Maps a BaseDataRefRecordConstants type key to the processor for that kind of base data;
     * filled once by the static block below and only read afterwards.
     */
    private static Map<String, IBaseDataProcessor> processorMap = new HashMap<>();

    private static Log log = LogFactory.getLog(BaseDataHelper.class);
    static {
        // Eight type keys are registered; a type key not listed here has no processor.
        processorMap.put(BaseDataRefRecordConstants.PARTICIPANT, new ParticipantProcessor());
        processorMap.put(BaseDataRefRecordConstants.CONDITION_RULE, new ConditionRuleProcessor());
        processorMap.put(BaseDataRefRecordConstants.CIRCULATE, new CirculateProcessor());
        processorMap.put(BaseDataRefRecordConstants.AUTO_COORDINATE, new AutoCoordinateProcessor());
        processorMap.put(BaseDataRefRecordConstants.MESSAGE_SEND, new MessageSendProcessor());
        processorMap.put(BaseDataRefRecordConstants.PARTICIPANT_RANGE, new ParticipantRangeProcessor());
        processorMap.put(BaseDataRefRecordConstants.EXPIRE_OPERATION, new ExpireOperationProcessor());
        processorMap.put(BaseDataRefRecordConstants.KEYAUDITOR, new KeyAuditProcessor());
    }

    /**
     * The clear call is issued before any processor runs, so if a processor throws, the old rows
     * for this definition and scheme are already dropped and the catch skips every remaining
     * record.
     */
    public static void recordBaseDataRef(kd.bos.workflow.bpmn.model.Process process, Long procDefId, Long schemeId) {
        try {
            CommandContext commandContext = Context.getCommandContext();
            // 清除方案对应的流程所有数据
            commandContext
                .getBaseDataRefRecordManager().clearBaseDataRefRecord(procDefId, schemeId);
            Map<String, List<BaseDataRecord>> baseDataRecordsMap = process.getBaseData();
            for (Map.Entry<String, List<BaseDataRecord>> entry : baseDataRecordsMap.entrySet()) {
                // 基础资料参数类型
                String baseDataType = entry.getKey();
                List<BaseDataRecord> baseDataRecords = entry.getValue();
                for (BaseDataRecord baseDataRecord : baseDataRecords) {
                    // An unregistered type key gives null here and the process call throws a
                    // NullPointerException, which ends the whole loop in the catch below.
                    IBaseDataProcessor processor = processorMap.get(baseDataType);
                    processor.process(baseDataRecord, procDefId, schemeId);
                }
            }
        } catch (Exception e) {
            // Errors are logged as a warning and not rethrown to the caller.
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * Queues one key-auditor reference row per id, using an eight-column insert that has no
     * activity-name column and writes nothing to the locale table. With a null record the activity
     * id and property stay null and are replaced by defaults in genParamsForKeyAuditBatchInsert.
     */
    public static void recordKeyAudit(List<Long> ids, BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
        try {
            CommandContext commandContext = Context.getCommandContext();
            String activityId = null;
            String property = null;
            if (baseDataRecord != null) {
                // 活动节点
                activityId = baseDataRecord.getFlowElement().getId();
                property = baseDataRecord.getKey();
            }
            //构造批量sql
            StringBuilder batchSql = new StringBuilder();
            //insert操作
            batchSql.append("insert into t_wf_basedatarefrecord")
                    .append(" (fid,fprocnum,fprocdefid,fschemeid,fvalue,ftype,factivityid,fproperty)")
                    .append(" values")
                    .append(" (?,?,?,?,?,?,?,?)");
            List<Object[]> insertParamsList = new ArrayList<>(16);

            // 通过流程定义id，查询流程编码
            String procNum = getProcNumByProcDefId(procDefId, commandContext);
            // Each id is unboxed, so a null element throws; since the batch is queued only after
            // the loop, nothing from this call is queued in that case.
            for (long keyAuditorId : ids) {
                genParamsForKeyAuditBatchInsert(keyAuditorId, insertParamsList, procDefId, schemeId, activityId, property, procNum);
            }
            // The batch is handed to the manager here rather than executed directly.
            BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql.toString(), insertParamsList, Integer.valueOf(1000));
            commandContext.getBaseDataRefRecordManager().addBatchSQLInfo(batchSQLInfo);
        } catch (Exception e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * Only participants whose type is exactly "role" contribute an id; participants of any other
     * type, or with a null type, are ignored.
     */
    public static void recordParticipants(List<ParticipantModelEntityImpl> participants, BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
        try {
            CommandContext commandContext = Context.getCommandContext();
            String activityId = null;
            String property = null;
            ILocaleString activityName = null;
            if (baseDataRecord != null) {
                activityId = baseDataRecord.getFlowElement().getId();
                // Resolves the activity name in every language available from the scheme or
                // process resource, see getActivityName.
                activityName = getActivityName(baseDataRecord.getFlowElement(), procDefId, schemeId);
                property = baseDataRecord.getKey();
            }
            List<Long> roleIds = new ArrayList<>(16);
            for (ParticipantModelEntityImpl participant : participants) {
                if (participant.getType() != null && participant.getType().equals("role")) {
                    long roleId = participant.getRoleId();
                    roleIds.add(roleId);
                }
            }
            // An empty id list makes batchInsert return without queuing anything.
            batchInsert(roleIds, commandContext, procDefId, schemeId, activityId, activityName, property);
        } catch (Exception e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 根据流程方案获取对应节点名称
     * @param flowElement
     * @param procDefId
     * @param schemeId
     * @return
     */
    public static ILocaleString getActivityName(BaseElement flowElement, Long procDefId, Long schemeId) {
        // Has no catch of its own; lookup errors propagate to the calling record method, whose
        // catch logs them.
        CommandContext commandContext = Context.getCommandContext();
        Long resourceId = 0L;
        // 获取方案对应的多语言数据
        if (WfUtils.isNotEmpty(schemeId)) {
            DynamicConfigSchemeEntity scheme =
                commandContext.getDynamicConfigSchemeEntityManager().findById(schemeId, "jsonresourceid");
            if (scheme != null) {
                resourceId = scheme.getJsonResourceId();
            }
        }
        // 方案没有多语言数据时，获取流程对应的多语言数据
        if (!WfUtils.isNotEmpty(resourceId) && procDefId != null) {
            ProcessDefinitionEntity procDef =
                commandContext.getProcessDefinitionEntityManager().findById(procDefId, "resourceid");
            if (procDef != null) {
                resourceId = procDef.getResourceId();
            }
        }
        // The scheme's resource takes precedence over the definition's; with neither, the plain
        // element name is returned as a single-value LocaleString.
        if (WfUtils.isNotEmpty(resourceId)) {
            // 根据资源id找名称
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(resourceId);
            // Translations are looked up under a key built from the activity id, and the element's
            // own name is passed as the fallback value.
            String multiKey = BpmnModelUtil.getActivityNameMultiKey(flowElement.getId());
            return BpmnModelUtil.getMultiLangFieldValueFromResource(resource, multiKey, flowElement.getName());
        } else {
            return new LocaleString(flowElement.getName());
        }
    }

    /**
     * Queues workflow-role reference rows for the roles named in condition entries. A null record
     * means a start-up condition: no activity id or name, and property "startUpCondition".
     */
    public static void recordConditionRule(List<ConditionalEntity> conditionalEntities, BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
        try {
            CommandContext commandContext = Context.getCommandContext();
            String activityId = null;
            ILocaleString activityName = null;
            String property = null;
            if (baseDataRecord != null) {
                activityId = baseDataRecord.getFlowElement().getId();
                activityName = getActivityName(baseDataRecord.getFlowElement(), procDefId, schemeId);
                property = baseDataRecord.getKey();
            }else{
                //启动条件没有节点信息
                property = "startUpCondition";
            }
            List<Long> roleIds = getConditionRuleRoleIds(conditionalEntities);
            // Returns early when no role ids are found; batchInsert would also skip an empty list.
            if(WfUtils.isEmptyForCollection(roleIds)){
                return;
            }
            batchInsert(roleIds, commandContext, procDefId, schemeId, activityId, activityName, property);
        } catch (Exception e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 解析条件实体里引用的流程角色id
     * @param conditionalEntities
     * @return
     */
    public static List<Long> getConditionRuleRoleIds(List<ConditionalEntity> conditionalEntities) {
        // Duplicates are kept: a role named in two entries appears twice and so yields two rows.
        List<Long> roleIds = new ArrayList<>(16);
        try {
            for (ConditionalEntity condEntity : conditionalEntities) {
                String operation = condEntity.getOperation();
                if ("BXWF".equals(operation) || "NBWF".equals(operation)) {
                    // 操作人在流程中、操作人不在流程中
                    String value = condEntity.getValue();
                    List<Long> roleId = getRoleId(value);
                    if (!WfUtils.isNullObject(roleId)) {
                        roleIds.addAll(roleId);
                    }
                } else {
                    // Other entries count only when their parameter number contains "mc_wfRole"; a
                    // null parameter number throws and, through the catch, empties the whole
                    // result.
                    String paramNum = condEntity.getParamnumber();
                    // 流程角色
                    if (paramNum.indexOf("mc_wfRole") != -1) {
                        String value = condEntity.getValue();
                        List<Long> roleId = getRoleId(value);
                        if (!WfUtils.isNullObject(roleId)) {
                            roleIds.addAll(roleId);
                        }
                    }
                }
            }
            return roleIds;
        } catch (Exception e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
        // Any failure returns an empty list, discarding ids already collected, so no rows are
        // written for that condition set.
        return Collections.emptyList();
    }

    /**
     * Accepts only a JSON array of objects whose "value" string is parsed as a long. For example
     * [{"value":"101"},{"value":"x"}] yields [101]; a JSON object or scalar yields an empty list.
     */
    private static List<Long> getRoleId(String value) {
        List<Long> list = new ArrayList<>(16);
        Object obj = JSON.parse(value);
        String roleIdStr = null;
        if (obj instanceof JSONArray) {
            JSONArray array = (JSONArray)obj;
            for (int i = 0; i < array.size(); i++) {
                JSONObject valueObj = array.getJSONObject(i);
                // The cast requires a string; a numeric "value" throws ClassCastException, which
                // this method does not catch.
                roleIdStr = (String)valueObj.get("value");
                try {
                    // A null or non-numeric string raises NumberFormatException and only that
                    // element is skipped.
                    list.add(Long.parseLong(roleIdStr));
                } catch (NumberFormatException e) {
                    // 非数字，直接跳过
                }
            }
        }
        return list;
    }

    /**
     * Removes only the workflow-role references of condition rules for the definition and scheme;
     * unlike the record methods it has no catch, so errors reach the caller.
     */
    public static void deleteBaseDataRefForStartUpCond(Long procDefId, Long schemeId) {
        CommandContext commandContext = Context.getCommandContext();
        BaseDataRefRecordManager manager = commandContext.getBaseDataRefRecordManager();
        // 清除角色被引
        manager.clearSchemeCondRuleBaseDataRefRecord(procDefId, schemeId, BaseDataRefRecordConstants.WORKFLOW_ROLE);
    }

    /**
     * Unlike recordConditionRule, inserts each row directly through insertBaseDataRefRecord
     * instead of queuing a batch, and stores no activity.
     */
    public static void recordBaseDataRefForStartUpCond(ConditionalRuleEntity conditionalRule, Long procDefId, Long schemeId) {
        try {
            CommandContext commandContext = Context.getCommandContext();
            ProcessDefinitionEntity procEntity =
                    commandContext.getProcessDefinitionEntityManager().findById(procDefId, "key");
            String procNum = null;
            if (procEntity != null){
                procNum = procEntity.getKey();
            }
            BaseDataRefRecordManager manager = commandContext.getBaseDataRefRecordManager();
            // 清除角色被引
            manager.clearSchemeCondRuleBaseDataRefRecord(procDefId, schemeId, BaseDataRefRecordConstants.WORKFLOW_ROLE);
            List<Long> roles = getConditionRuleRoleIds(conditionalRule.getEntryentity());
            for (long role : roles) {
                // A non-empty scheme id marks the roles as a scheme condition, otherwise as the
                // process start-up condition.
                String property = WfUtils.isNotEmpty(schemeId) ? "schemaCondition" : "startUpCondition";
                manager.insertBaseDataRefRecord(procDefId, schemeId, BaseDataRefRecordConstants.WORKFLOW_ROLE, role, null, property, procNum);
            }
        } catch (Exception e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 重新初始化流程启动条件引用的基础资料
     */
    public static void recordProcStartUpCondForInit(long procDefId){
        try {
            CommandContext commandContext = Context.getCommandContext();
            BaseDataRefRecordManager bDRRManager = commandContext.getBaseDataRefRecordManager();
            ConditionalRuleEntityManager cRManager = commandContext.getConditionRuleEntityManager();
            // 清除角色被引
            bDRRManager.clearSchemeCondRuleBaseDataRefRecord(procDefId, 0L, BaseDataRefRecordConstants.WORKFLOW_ROLE);
            //条件数据
            QFilter q1 = new QFilter("procdefid", "=", procDefId);
            QFilter q2 = new QFilter("type", "=", "processStartUp");
            List<ConditionalRuleEntity> conRuleEntities = cRManager.findByQueryFilters(new QFilter[]{q1,q2});
            if (conRuleEntities.isEmpty()){
                return;
            }
            // Only the first matching rule is used if several exist.
            ConditionalRuleEntity conRuleEntity = conRuleEntities.get(0);
            // A null record yields property "startUpCondition"; scheme id 0 matches the clear call
            // above.
            recordConditionRule(conRuleEntity.getEntryentity(), null, procDefId, 0L);
        } catch (Exception e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 重新初始化方案启动条件引用的基础资料
     */
    public static void recordSchemeStartUpCondForInit(long procDefId, long schemeId){
        try {
            CommandContext commandContext = Context.getCommandContext();
            BaseDataRefRecordManager bDRRManager = commandContext.getBaseDataRefRecordManager();
            ConditionalRuleEntityManager cRManager = commandContext.getConditionRuleEntityManager();
            DynamicConfigSchemeEntityManager dCSManager = commandContext.getDynamicConfigSchemeEntityManager();
            // Old role references are cleared first, so a scheme without a condition rule ends
            // with none.
            bDRRManager.clearSchemeCondRuleBaseDataRefRecord(procDefId, schemeId, BaseDataRefRecordConstants.WORKFLOW_ROLE);
            // A missing scheme makes the next line throw, which the catch logs; the clear above
            // has already been issued.
            DynamicConfigSchemeEntity dynaEntity = dCSManager.findById(schemeId);
            long conditionId = dynaEntity.getConditionId();
            ConditionalRuleEntity conRuleEntity = cRManager.findById(conditionId);
            if (conRuleEntity == null){
                return;
            }
            recordConditionRule(conRuleEntity.getEntryentity(), null, procDefId, schemeId);
        } catch (Exception e) {
            log.warn(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 存储预处理 增加角色
     *
     * @param roleIds
     * @param commandContext
     * @param procDefId
     * @param schemeId
     * @param activityId
     * @param activityName
     * @param property
     */
    private static void batchInsert(List<Long> roleIds, CommandContext commandContext, Long procDefId, Long schemeId,
        String activityId, ILocaleString activityName, String property) {
        // Nothing, not even the locale batch, is queued for an empty list.
        if (roleIds.isEmpty()) {
            return;
        }
        // 构造批量sql
        StringBuilder batchSql = new StringBuilder();
        batchSql.append("insert into t_wf_basedatarefrecord")
            .append(" (fid,fprocnum,fprocdefid,fschemeid,fvalue,ftype,factivityid,factivityname,fproperty)")
            .append(" values")
            .append(" (?,?,?,?,?,?,?,?,?)");
        // In the locale table fid carries the main row's id and fpkid a newly generated string id,
        // one row per locale.
        StringBuilder batchLangSql = new StringBuilder();
        batchLangSql.append("insert into t_wf_basedatarefrecord_l")
            .append(" (fid, fpkid, flocaleid, factivityname)")
            .append(" values")
            .append(" (?,?,?,?)");
        List<Object[]> insertParamsList = new ArrayList<>(16);
        List<Object[]> insertLangParamsList = new ArrayList<>(16);
        // 通过流程定义id，查询流程编码
        String procNum = getProcNumByProcDefId(procDefId, commandContext);
        for (long roleId : roleIds) {
            genParamsForBatchInsert(roleId, insertParamsList, insertLangParamsList,
                    procDefId, schemeId, activityId, activityName, property, procNum);
        }
        BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql.toString(), insertParamsList,
            Integer.valueOf(1000));
        commandContext.getBaseDataRefRecordManager().addBatchSQLInfo(batchSQLInfo);
        BatchSQLInfo batchLangSQLInfo = new BatchSQLInfo(batchLangSql.toString(), insertLangParamsList,
            Integer.valueOf(1000));
        // The locale batch is queued after the main one even when it has no rows, as for start-up
        // conditions without an activity.
        commandContext.getBaseDataRefRecordManager().addBatchSQLInfo(batchLangSQLInfo);
    }


    /**
     * 生成流程基础资料引用记录插入数据库需要的参数
     * @param roleId
     * @param insertParamsList
     * @param insertLangParamsList
     * @param procDefId
     * @param schemeId
     * @param activityId
     * @param activityName
     * @param property
     * @param procNum
     */
    private static void genParamsForBatchInsert(long roleId, List<Object[]> insertParamsList, List<Object[]> insertLangParamsList,
                                                Long procDefId, Long schemeId,
                                                String activityId, ILocaleString activityName, String property, String procNum){
        // Each role gets its own newly generated id, which is also the fid of its locale rows.
        long id = ORM.create().genLongId("wf_basedatarefrecord");
        // 流程ID传null保护
        procDefId = procDefId == null ? Long.valueOf(0L) : procDefId;
        // 方案ID传null保护
        schemeId = schemeId == null ? Long.valueOf(0L) : schemeId;
        // 节点id传null保护
        activityId = activityId == null ? StringUtils.getEmpty() : activityId;
        // 引用类型传null保护
        property = property == null ? " " : property;
        // 流程编码传null保护
        procNum = procNum == null ? " " : procNum;
        // 节点名称传null保护（启动条件没有节点）
        Object defaultActivityName = activityName == null ? " " : activityName.getDefaultItem();
        // Order matches the nine columns of batchInsert's statement; nulls were replaced above
        // with 0 for ids, an empty string for the activity id and a single space for property,
        // process number and default name.
        Object[] paramArr = new Object[] {id, procNum, procDefId, schemeId, roleId, BaseDataRefRecordConstants.WORKFLOW_ROLE, activityId,
                defaultActivityName, property};
        // Locale rows are written only when both activity id and name are present; a name holding
        // two locales, say zh_CN and en_US, gives two rows with the same fid, each name cut to 255
        // characters.
        if (WfUtils.isNotEmpty(activityId) && WfUtils.isNotEmpty(activityName)) {
            ORM orm = ORM.create();
            for (String key : activityName.keySet()) {
                String entryId = orm.genStringId("wf_basedatarefrecord");
                Object[] langParamArr = new Object[] {id, entryId, key, WfUtils.subStringForMax(activityName.get(key), 255)};
                insertLangParamsList.add(langParamArr);
            }
        }
        insertParamsList.add(paramArr);
    }

    /**
     * Key-auditor counterpart of genParamsForBatchInsert: the same null defaults, but eight values
     * matching recordKeyAudit's columns, type WORKFLOW_KEYAUDITOR and no locale rows.
     */
    private static void genParamsForKeyAuditBatchInsert(long keyAuditorId, List<Object[]> insertParamsList,
                                                Long procDefId, Long schemeId,
                                                String activityId, String property, String procNum){
        long id = ORM.create().genLongId("wf_basedatarefrecord");
        // 流程ID传null保护
        procDefId = procDefId == null ? Long.valueOf(0L) : procDefId;
        // 方案ID传null保护
        schemeId = schemeId == null ? Long.valueOf(0L) : schemeId;
        // 节点id传null保护
        activityId = activityId == null ? StringUtils.getEmpty() : activityId;
        // 引用类型传null保护
        property = property == null ? " " : property;
        // 流程编码传null保护
        procNum = procNum == null ? " " : procNum;
        Object[] paramArr = new Object[] {id, procNum, procDefId, schemeId, keyAuditorId, BaseDataRefRecordConstants.WORKFLOW_KEYAUDITOR, activityId, property};
        insertParamsList.add(paramArr);
    }

    /**
     * 通过流程定义id找流程编码
     * @param procDefId
     * @param commandContext
     * @return
     */
    private static String getProcNumByProcDefId(Long procDefId, CommandContext commandContext) {
        // 查询流程实体
        ProcessDefinitionEntity procEntity =
            commandContext.getProcessDefinitionEntityManager().findById(procDefId, "key");
        // Stays null when the definition is not found; the parameter builders then store a single
        // space.
        String procnum = null;
        if (null != procEntity) {
            procnum = procEntity.getKey();
        }
        return procnum;
    }

}
