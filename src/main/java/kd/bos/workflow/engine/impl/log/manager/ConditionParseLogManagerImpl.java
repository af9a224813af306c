/*
 * Stores, reads and deletes condition-parse log rows in the "wf_conditionparselog" log table
 * through LogORM. insert writes only when a job trace is present, the history level is at least
 * AUDIT and the parameter has a business key. It first calls logAddressOpDesc, then maps the
 * parameter with from, which reads ConditionType.getOpDesc(). It then gives the entity an id from
 * ORM.genLongId and stores it with insert(entity). Reads page through queryDataSet and copy each
 * row into a new entity. Job-based deletes wait for the current command context to close; the
 * other deletes run at once and only log their failures.
 */
package kd.bos.workflow.engine.impl.log.manager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.history.HistoryLevel;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.log.entity.ConditionParseLogEntity;
import kd.bos.workflow.engine.impl.log.entity.ConditionParseLogEntityImpl;
import kd.bos.workflow.engine.impl.log.pojo.InsertConditionParseLogParam;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.pojo.StartUpConditionText;
import kd.bos.workflow.service.WfTraceType;

public class ConditionParseLogManagerImpl extends AbstractLogItemManager<ConditionParseLogEntity> implements ConditionParseLogManager {

    /**
     * Used by the paged query and the key-based delete; deleteByFilters writes through logger
     * instead.
     */
    private static Log log = LogFactory.getLog(ConditionParseLogManagerImpl.class);

    public ConditionParseLogManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ConditionParseLogEntity> getManagedEntityClass() {
        return ConditionParseLogEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Column list passed to queryDataSet; the row mapping below reads columns by these names,
        // so a renamed column must change in both places.
        return "id,processdefinitionid,processinstanceid,executionid,activityid,activityinstid,opdate,expression,logmsg,logmsg_tag,businesskey,key,username,opname,opdesc,processname,itemname,entitynumber,billno,superprocessname";
    }
    
    @Override
	public List<ConditionParseLogEntity> findByQueryFilters(QFilter[] filters) {
    	// Reads at most the first 2000 matching rows (start 0), then sorts them by id ascending;
    	// matches beyond 2000 are not returned.
    	List<ConditionParseLogEntity> byQueryFilters = findByQueryFilters(0, 2000, filters);
    	byQueryFilters.sort(Comparator.comparingLong(Entity::getId));
		return byQueryFilters;
	}

	@Override
    public int count(QFilter[] qFilters) {
        LogORM logORM = LogORM.create();
        // Counts every matching row in the table, with no paging, so the result can exceed what
        // one list call returns.
        return logORM.count("wf_conditionparselog", qFilters);
    }
    
    @Override
    public List<ConditionParseLogEntity> findByQueryFilters(int start, int limit, QFilter[] qFilters) {
        LogORM logORM = LogORM.create();
        // The start and limit are given to the query, so the conversion below reads the already
        // paged rows from their beginning.
        try (DataSet rows = logORM.queryDataSet("wf_conditionparselog", getSelectFields(), qFilters, limit, start)) {
            // A null or empty result gives an empty list, never null.
            if (rows == null || rows.isEmpty()) {
                return new ArrayList<>(0);
            }
            DynamicObjectCollection collection = ORM.create().toPlainDynamicObjectCollection(rows, 0, limit);
            // Each row becomes a fresh entity from create(); the opdate column goes into the
            // create date.
            return collection.stream().map(item -> {
                ConditionParseLogEntity entity = create();
                entity.setId(item.getLong("id"));
                entity.setActivityId(item.getString("activityid"));
                entity.setExecutionId(item.getLong("executionid"));
                entity.setActivityInstId(item.getLong("activityinstid"));
                entity.setCreateDate(item.getDate("opdate"));
                entity.setProcessName(item.getString("processname"));
                entity.setLogMsg(item.getString("logmsg"));
                entity.setKey(item.getString("key"));
                entity.setExpression(item.getString("expression"));
                entity.setBusinessKey(item.getString("businesskey"));
                entity.setUserName(item.getString("username"));
                entity.setOpName(item.getString("opname"));
                entity.setOpDesc(item.getString("opdesc"));
                entity.setItemName(item.getString("itemname"));
                entity.setProcessDefinitionId(item.getLong("processdefinitionid"));
                entity.setEntityNumber((item.getString("entitynumber")));
                entity.setBillNo(item.getString("billno"));
                entity.setProcessInstanceId(item.getLong("processinstanceid"));
                entity.setSuperProcessName(item.getString("superprocessname"));
                return entity;
            }).collect(Collectors.toList());
        } catch (Throwable ex) {
            // Any failure, in the query or in the conversion, is logged with its stack trace and
            // becomes an empty list, so callers see the same result as for no matches.
            log.error("logORM.queryDataSet is error, errorinfo is :" + WfUtils.getExceptionStacktrace(ex));
            return new ArrayList<>(0);
        }
    }

    @Override
    public ConditionParseLogEntity insert(InsertConditionParseLogParam param) {
        HistoryLevel historyLevel = processEngineConfiguration.getHistoryLevel();
        // When any of the gate conditions fails, the method returns a blank entity from create()
        // that is not stored.
        if (!(WfTraceType.getOrCreate().getJobInfo() == null)
                && historyLevel.isAtLeast(HistoryLevel.AUDIT) && param != null && !StringUtils.isEmpty(param.getBusinessKey())) {
            this.logAddressOpDesc(param);
            ExecutionEntity executionEntity = param.getExecutionEntity();
            if (executionEntity != null && executionEntity.getId() != null && executionEntity.getId() != 0) {
                executionEntity.getSuperExecution();
            }
            ConditionParseLogEntity entity = from(param);
            // The id is generated from the entity's dynamic type name and set before the insert,
            // so the returned entity carries the stored id.
            Long id = ORM.create().genLongId(entity.getDynObjTypeName());
            entity.setId(id);
            insert(entity);

            return entity;
        }
        return create();
    }

    @Override
    public long delete(String businessKey, String entityNumber) {
        // Both filters apply together: only rows matching the business key and the entity number
        // are removed.
        QFilter eqBusinessKey = new QFilter("businesskey", "=", businessKey);
        QFilter eqEntityNumber = new QFilter("entitynumber", "=", entityNumber);
        final QFilter[] qFilters = { eqBusinessKey, eqEntityNumber };

        long delete = 0;
        try {
            LogORM logORM = LogORM.create();
            delete = logORM.delete("wf_conditionparselog", qFilters);
        } catch (Throwable ex) {
            // A failed delete is logged at warn level and leaves the count at 0, the same result
            // as when nothing matched.
            log.warn("logORM.queryDataSet is error, errorinfo is :" + WfUtils.getExceptionStacktrace(ex));
        }
        return delete;
    }

    @Override
    public void delete(JobEntity timerEntity) {
    	// Without a timer, a business key or an entity number nothing is deleted.
    	if(timerEntity==null || WfUtils.isEmpty(timerEntity.getBusinessKey()) || WfUtils.isEmpty(timerEntity.getEntityNumber())) {
    		return;
    	}
		// Without an active command context there is nowhere to attach the listener, so the delete
		// is skipped rather than run now.
		if (Context.getCommandContext() == null) {
			return;
		}
    	// The delete runs when the current command context closes, not at this call; the timer's
    	// keys are read at that time.
    	Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("deleteConditionParseLogJob") {
			@Override
			public void closed(CommandContext commandContext) {
				ConditionParseLogManagerImpl.this.delete(timerEntity.getBusinessKey(), timerEntity.getEntityNumber());
			}
		});
    }

	@Override
	public void deleteByFilters(QFilter[] qFilters) {
		try {
			LogORM logORM = LogORM.create();
			logORM.delete("wf_conditionparselog", qFilters);
		} catch (Exception e) {
			// Failures are swallowed and logged at info level without the stack trace.
			logger.info("wf_conditionparselog deleteByFilters is error");
		}
	}

    /**
     * 日志记录分配的地址投放规则
     */
    public String logAddressOpDesc(InsertConditionParseLogParam param) {
        // Returns "" when the parameter, its mark key, its execution or the execution's definition
        // id is missing.
        if (param == null || param.getMarkKey() == null
                || param.getExecutionEntity() == null || param.getExecutionEntity().getProcessDefinitionId() == null) {
            return "";
        }
        String markKey = param.getMarkKey();
        // 获取日志的操作描述
        ConditionType conditionType = Optional.ofNullable(
                ConditionType.valueOf(markKey,true)).orElse(ConditionType.OTHERS);

        // ADDRESS and ENV_ADDRESS_PROCESS follow the same steps: look up the start-up condition
        // for the single definition id and pass the first result's show text to
        // ConditionType.logOpDesc. Every other type, including the OTHERS fallback, returns "".
        if (ConditionType.ADDRESS == conditionType) {
            Long definitionId = param.getExecutionEntity().getProcessDefinitionId();
            ArrayList<Long> definitionIds = new ArrayList<>();
            definitionIds.add(definitionId);
            List<StartUpConditionText> startUpConditionTexts = getCommandContext().
                    getConditionRuleEntityManager().batchFindStartUpCondition(definitionIds);
            if (startUpConditionTexts == null || startUpConditionTexts.isEmpty()) {
                return "";
            }
            // Only the first text is used, even though the lookup takes a list of ids.
            return ConditionType.logOpDesc(startUpConditionTexts.get(0).getShowText());
        } else if (ConditionType.ENV_ADDRESS_PROCESS == conditionType) {
            Long definitionId = param.getExecutionEntity().getProcessDefinitionId();
            ArrayList<Long> definitionIds = new ArrayList<>();
            definitionIds.add(definitionId);
            List<StartUpConditionText> startUpConditionTexts = getCommandContext().
                    getConditionRuleEntityManager().batchFindStartUpCondition(definitionIds);
            if (startUpConditionTexts == null || startUpConditionTexts.isEmpty()) {
                return "";
            }
            return ConditionType.logOpDesc(startUpConditionTexts.get(0).getShowText());
        } else {
            return "";
        }
    }

    /**
     * 映射参数日志对象
     */
    public ConditionParseLogEntity from(InsertConditionParseLogParam param) {
        ConditionParseLogEntity entity = create();
        // A missing execution is replaced by an empty ExecutionEntityImpl, so the copies below
        // read its defaults instead of failing; the super execution and both names get the same
        // kind of fallback.
        ExecutionEntity executionEntity = Optional.ofNullable(param.getExecutionEntity()).orElseGet(() -> new ExecutionEntityImpl());
        entity.setProcessDefinitionId(executionEntity.getProcessDefinitionId());
        entity.setProcessInstanceId(executionEntity.getProcessInstanceId());
        entity.setActivityId(executionEntity.getActivityId());
        entity.setActivityInstId(executionEntity.getCurrentActInstId());
        entity.setBillNo(executionEntity.getBillNo());
        entity.setEntityNumber(executionEntity.getEntityNumber());
        ILocaleString name = Optional.ofNullable(executionEntity.getName()).orElseGet(() -> new LocaleString());
        // The process name is the locale value of the name, while the super-process name below
        // uses toString.
        entity.setProcessName(name.getLocaleValue());
        entity.setExpression(param.getConditionalRule());
        // The expression result goes into both the log message and the log detail.
        entity.setLogMsg(param.getExpressResult());
        entity.setLogMsgDetail(param.getExpressResult());
        entity.setKey(param.getMarkKey());
        entity.setBusinessKey(param.getBusinessKey());
        ExecutionEntity superExecution = Optional.ofNullable(executionEntity.getSuperExecution()).orElseGet(() -> new ExecutionEntityImpl());
        String superName = Optional.ofNullable(superExecution.getName()).orElseGet(() -> new LocaleString("")).toString();
        entity.setSuperProcessName(superName);
        String opDesc = ConditionType.getOpDesc();
        entity.setOpDesc(opDesc);
        // 日志操作类型以及日志操作名称
        String key = param.getMarkKey();
        // Operation name and item name are set only for a non-empty mark key; the operation name
        // is the enum constant's name, OTHERS when valueOf returns null.
        if (StringUtils.isNotEmpty(key)) {
            ConditionType conditionType = Optional.ofNullable(ConditionType.
                    valueOf(key, true)).orElse(ConditionType.OTHERS);
            String itemName = calItemName(key, executionEntity);
            entity.setOpName(conditionType.name());
            entity.setItemName(itemName);
        }
        return entity;
    }

    /**
     * Returns ConditionType.getItemName() when it is non-empty. Otherwise it returns the activity
     * name's string form followed by the activity id in parentheses. If that string is "Approve"
     * and the id is "node1", the result is "Approve(node1)"; with no activity id it is just
     * "Approve".
     */
    public String calItemName(String key, ExecutionEntity executionEntity) {
        if (StringUtils.isEmpty(key)) {
            return "";
        }
        // 日志名称，获取本次设置的操作标志
        String logName = ConditionType.getItemName();
        // 优先使用本次设置的操作标志
        if (StringUtils.isNotEmpty(logName)) {
            return logName;
        }
        ILocaleString itemName = Optional.ofNullable(executionEntity.getActivityName()).orElseGet(() -> new LocaleString());
        String number = "";
        if (StringUtils.isNotEmpty(executionEntity.getActivityId())) {
            number = "(" + executionEntity.getActivityId() + ")";
        }
        return itemName + number;
    }
}
