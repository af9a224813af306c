/*
 * Keeps one wf_idempotent record per operation key (xid), storing state, result or error text,
 * business key and instance. The xid is a SHA-256 hex string built from the caller's stack and, in
 * one overload, business key, process instance and activity data. findIdempotentInfoByXid reads a
 * record, success and fail load or build one and save it in a new transaction, and delete removes
 * by xid. isEnableIdempotent reads a config-center entry or a system property.
 * deleteListenerExecuteLog queues a batch delete on the command's SQL session.
 */
package kd.bos.workflow.engine.idempotent;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

import org.apache.commons.codec.binary.Hex;

public class IdempotentHelper {
    private static final String FIELD_ID = "id";
    private static final String FIELD_XID = "xid";
    private static final String FIELD_STATE = "state";
    private static final String FIELD_VALUE = "value";
    private static final String FIELD_RESULT = "result";
    private static final String FIELD_TYPE = "type";
    public static final String FIELD_INSTANCEID = "instanceid";
    private static final String FIELD_BUSINESSKEY = "businesskey";
    private static final String FIELD_LOG = "log";
    private static final String FIELD_ACTINSTID = "actinstid";
    private static final String FIELD_ACTIVITYID = "activityid";
    private static final String FIELD_SCENE = "scene";
    private static final String FIELD_CREATEDATE = "createdate";
    private static final String FIELD_MODIFYDATE = "modifydate";

    /**
     * Exact texts written to the state column; readers must compare with these strings.
     */
    private static final String STATE_FAILED = "failed";
    public static final String STATE_SUCCESSED = "successed";

    /**
     * Every record written through success or fail gets this type.
     */
    private static final String TYPE_PROCESS = "process";
    public static final String FORMID_IDEMPOTENT = "wf_idempotent";

    private IdempotentHelper() {

    }

    /**
     * Eleven columns used by both the query and the load. The columns actinstid, activityid and
     * scene are written on new records but are not selected.
     */
    private static final String SELECTFIELDS = String.format("%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s",
            FIELD_ID, FIELD_XID, FIELD_STATE, FIELD_VALUE, FIELD_RESULT, FIELD_CREATEDATE, FIELD_MODIFYDATE,
            FIELD_TYPE, FIELD_INSTANCEID, FIELD_BUSINESSKEY, FIELD_LOG);
    private static Log logger = LogFactory.getLog(IdempotentHelper.class);
    /**
     * Read once when the class loads, so later changes to the system property have no effect. When
     * the property is "true", idempotency is on whatever the config center says.
     */
    private static boolean localIdempotent = "true".equals(System.getProperty(WfConfigurationUtil.KEY_IDEMPOTENT_EXECUTE));

    /**
     * On when the cached config-center row for key workflow.runtime.idempotent holds exactly
     * "true", or the load-time system property did. With no row, only the property decides. If
     * several rows match, only the first in map iteration order is checked.
     */
    public static boolean isEnableIdempotent() {
        boolean idempotent = false;

        final String FIELD_VALUE = "value";
        QFilter[] filters = new QFilter[] { new QFilter("key", "=", "workflow.runtime.idempotent") };
        Map<Object, DynamicObject> config = BusinessDataServiceHelper.loadFromCache("wf_confcenter",
                FIELD_VALUE, filters);
        if (config != null && !config.isEmpty()) {
            // Case-sensitive: "TRUE" counts as off.
            idempotent = "true".equals(config.entrySet().iterator().next().getValue().getString(FIELD_VALUE));
        }

        return idempotent || localIdempotent;
    }

    /**
     * Appends fileName#methodName for up to 25 frames of the current thread's stack to sb,
     * changing it in place. It then hashes the whole builder and returns 64 lowercase hex
     * characters. The call path is part of the key, so the same data reached by another path gives
     * another xid. A frame without a file name contributes the text null.
     */
    public static String generateXid(StringBuilder sb) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Bounds the walk; a 40-frame stack contributes frames 0 to 24 only.
        int len = Math.min(stack.length, 25);
        for (int i = 0; i < len; i++) {
            sb.append(stack[i].getFileName()).append("#").append(stack[i].getMethodName());
        }
        String xid = sb.toString().replaceAll("\\.java", "");

        try {
            logger.debug("xid source: " + xid);
            // 计算哈希
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // Hashes the builder text with .java suffixes still present. The stripped string
            // serves only for the debug log and as the fallback result.
            byte[] hash = messageDigest.digest(sb.toString().getBytes("UTF-8"));
            // 将字节数组转换为十六进制字符串
            xid = Hex.encodeHexString(hash);
            logger.debug("generated xid: " + xid);
        } catch (Exception e) {
            // Errors are logged, not thrown. The method then returns the readable, unhashed
            // string, which is never null.
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return xid;
    }

    /**
     * 根据业务键、流程实例及活动实例辅助生成xid
     * @param base
     * @param param
     * @param actInst
     * @return
     */
    public static String generateXid(StringBuilder base, Object param, HistoricActivityInstanceEntity actInst) {
        // Stays empty when param is neither an ExecutionEntity nor an AgentTask. The stack and
        // actInst then decide the key alone.
        String businessKey = "";
        String procInstId = "";
        String activityId = "";
        String event = "";

        if (param instanceof ExecutionEntity) {
            ExecutionEntity entity = (ExecutionEntity) param;
            activityId = entity.getActivityId();
            businessKey = entity.getBusinessKey();
            procInstId = String.valueOf(entity.getProcessInstanceId());
            event = entity.getEventName();
        } else if (param instanceof AgentTask) {
            // A task param is read through TaskEntity; activityId comes from its task definition
            // key.
            TaskEntity entity = (TaskEntity) param;
            businessKey = entity.getBusinessKey();
            activityId = entity.getTaskDefinitionKey();
            procInstId = String.valueOf(entity.getProcessInstanceId());
            event = entity.getEventName();
        }
        // Appended with no separator. A null business key or instance id appears as the text null.
        base.append(businessKey).append(procInstId);
        if (actInst != null) {
            // An auto task whose history row is not yet inserted uses the activity id from param
            // instead of the row's ids.
            if ("AutoTask".equals(actInst.getActivityType()) && !actInst.isInserted()) {
                base.append(activityId);
                logger.debug(String.format("Error: actInst is null! BusinessKey: %s, ProcInstId: %s", businessKey, procInstId));
            } else {
                base.append(actInst.getActivityId());

                // start事件使用sourceElementId替换id，避免多子节点生成相同的xid
                if (event != null && event.startsWith("start") && WfUtils.isNotEmpty(actInst.getSourceElementId())) {
                    base.append(actInst.getSourceElementId());
                } else {
                    base.append(actInst.getId());
                }
            }
        } else {
            // Without an activity instance, only the activity id from param is added.
            base.append(activityId);
            logger.debug(String.format("Error: actInst is null! BusinessKey: %s, ProcInstId: %s", businessKey, procInstId));
        }

        return IdempotentHelper.generateXid(base);
    }

    /**
     * Returns null when no row has this xid. Otherwise the queried row is copied into an
     * IdempotentInfo.
     */
    public static IdempotentInfo findIdempotentInfoByXid(String xid) {
        QFilter[] filters = new QFilter[] { new QFilter(FIELD_XID, "=", xid) };
        DynamicObject result = QueryServiceHelper.queryOne(FORMID_IDEMPOTENT, SELECTFIELDS, filters);
        if (result != null) {
            return getIdempotentInfo(result);
        }
        return null;
    }

    /** 加载已有幂等记录，不存在时新建 */
    private static DynamicObject getIdempotentInfo(String xid, String extItfValue, String businessKey, Long instanceId,
                                                   HistoricActivityInstanceEntity actInst, String scene) {
        // An existing record is returned as loaded, so the value, keys, activity and scene passed
        // in apply only to a new record. A new record is not saved here; complete saves it.
        QFilter[] filters = new QFilter[] { new QFilter(FIELD_XID, "=", xid) };
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(FORMID_IDEMPOTENT, SELECTFIELDS, filters);
        if (dynObj != null) {
            return dynObj;
        }

        // 初次访问创建数据
        dynObj = new DynamicObject(EntityMetadataCache.getDataEntityType(FORMID_IDEMPOTENT));
        // A new record's creation and modification dates share one timestamp.
        Date date = WfUtils.now();
        dynObj.set(FIELD_XID, xid);
        dynObj.set(FIELD_VALUE, extItfValue);
        dynObj.set(FIELD_CREATEDATE, date);
        dynObj.set(FIELD_MODIFYDATE, date);
        dynObj.set(FIELD_INSTANCEID, instanceId);
        dynObj.set(FIELD_BUSINESSKEY, businessKey);
        // Without an activity instance, the activity columns stay unset.
        if (actInst != null) {
            dynObj.set(FIELD_ACTINSTID, actInst.getId());
            dynObj.set(FIELD_ACTIVITYID, actInst.getActivityId());
        }
        dynObj.set(FIELD_SCENE, scene);

        return dynObj;
    }

    /**
     * Sets the state and saves in a transaction from TX.requiresNew, closed in finally. A failed
     * save marks rollback and is only logged, so callers get no exception. modifydate is refreshed
     * only when the record already has a non-empty id, as a loaded one does.
     */
    private static void complete(DynamicObject info, String state) {
        info.set(FIELD_STATE, state);
        if (WfUtils.isNotEmpty(info.getLong(FIELD_ID))) {
            info.set(FIELD_MODIFYDATE, WfUtils.now());
        }

        TXHandle tx = TX.requiresNew();
        try {
            SaveServiceHelper.save(new DynamicObject[] { info });
        } catch (Exception e) {
            tx.markRollback();
            logger.error(WfUtils.getExceptionStacktrace(e));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Marks the xid record successed with this result. On an existing record, type, result and
     * state are overwritten; the other columns keep their stored values.
     */
    public static void success(String xid, String extItfValue, String businessKey, Long instanceId, String result,
                               HistoricActivityInstanceEntity actInst, String scene) {
        DynamicObject info = getIdempotentInfo(xid, extItfValue, businessKey, instanceId, actInst, scene);
        info.set(FIELD_TYPE, TYPE_PROCESS);
        info.set(FIELD_RESULT, result);
        complete(info, STATE_SUCCESSED);
    }

    /**
     * Same flow as success, but the error text goes to the log column and the state becomes
     * failed. An earlier result stays in place.
     */
    public static void fail(String xid, String extItfValue, String businessKey, Long instanceId, String errorInfo,
                               HistoricActivityInstanceEntity actInst, String scene) {
        DynamicObject info = getIdempotentInfo(xid, extItfValue, businessKey, instanceId, actInst, scene);
        info.set(FIELD_TYPE, TYPE_PROCESS);
        info.set(FIELD_LOG, errorInfo);
        complete(info, STATE_FAILED);
    }

    /**
     * Removes every record with this xid in its own new transaction. Errors are logged and not
     * rethrown; an unknown xid deletes nothing.
     */
    public static void delete(String xid) {
        TXHandle tx = TX.requiresNew();
        try {
            QFilter[] filters = new QFilter[] { new QFilter(FIELD_XID, "=", xid) };
            DeleteServiceHelper.delete(FORMID_IDEMPOTENT, filters);
        } catch (Exception e) {
            tx.markRollback();
            logger.error(WfUtils.getExceptionStacktrace(e));
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Copies the eleven SELECTFIELDS columns, so the row must come from a query using that list.
     */
    private static IdempotentInfo getIdempotentInfo(DynamicObject result) {
        IdempotentInfo info = new IdempotentInfo();
        info.setId(result.getLong(FIELD_ID));
        info.setXid(result.getString(FIELD_XID));
        info.setValue(result.getString(FIELD_VALUE));
        info.setState(result.getString(FIELD_STATE));
        info.setResult(result.getString(FIELD_RESULT));
        info.setCreatedate(result.getDate(FIELD_CREATEDATE));
        info.setModifydate(result.getDate(FIELD_MODIFYDATE));
        info.setType(result.getString(FIELD_TYPE));
        info.setLog(result.getString(FIELD_LOG));
        info.setInstanceid(result.getLong(FIELD_INSTANCEID));
        info.setBusinesskey(result.getString(FIELD_BUSINESSKEY));
        return info;
    }

    public static HistoricActivityInstanceEntity getLatestHistoricActivityInstance(AgentExecution execution) {
        // The command context is used without a null check, so this must run inside a command.
        CommandContext commandContext = Context.getCommandContext();
        return commandContext.getHistoricActivityInstanceEntityManager().findLatestActivityByExecution(execution);
    }

    /**
     * Targets records with this business key and activity instance whose scene contains a colon
     * followed by eventType. These match scenes from getExecuteScene, which take the form
     * prefix:event.
     */
    public static void deleteListenerExecuteLog(CommandContext commandContext, String businessKey, Long actInstId, String eventType) {
        // 云之家任务使用其父任务id
        HistoricActivityInstanceEntity actInst = commandContext.getHistoricActivityInstanceEntityManager()
                .findById(actInstId);
        // A missing activity instance keeps the given id.
        if (actInst != null&& "YunzhijiaTask".equals(actInst.getActivityType())) {
            actInstId = actInst.getParentTaskId();
        }

        // %% is a literal percent, so eventType "end" gives %:end%. As a LIKE substring match,
        // this also covers a scene such as "p:endX".
        String condition = String.format("%%:%s%%", eventType);

        String sql = "DELETE FROM T_WF_IDEMPOTENT WHERE FBUSINESSKEY = ? AND FACTINSTID = ? AND FSCENE like ?";
        BatchSQLInfo info = new BatchSQLInfo(sql, 10);
        info.addParam(new Object[] { businessKey, actInstId, condition });
        // Handed to the command's SQL session as a batch entry instead of being run directly here.
        commandContext.getDbSqlSession().addBatchSQLInfo(info);
    }

    /**
     * 执行场景：前缀加上当前任务事件名，无任务事件时使用执行事件名
     */
    public static String getExecuteScene(String prefix, AgentExecution execution) {
        AgentTask currentTask = execution.getCurrentTask();
        String taskEvent = null;
        if (currentTask != null) {
            taskEvent = currentTask.getEventName();
        }

        // Prefix "listener" with task event "complete" gives "listener:complete". With no current
        // task or an empty task event, the execution's event is used, as in "listener:start", and
        // a null event gives "listener:null".
        return String.format("%s:%s", prefix, WfUtils.isNotEmpty(taskEvent) ? taskEvent : execution.getEventName());
    }
}
