/*
 * Carries a changed bill number for a task's business document through the workflow records of
 * that task's process instance. execute reads the task's business key, stored bill number, entity
 * number and process instance id, and looks up the current bill number. It continues only when the
 * stored and current numbers differ. In that case it queues batch SQL updates for active
 * executions, tasks, historic tasks, the historic process instance, historic activity instances
 * and dead-letter jobs. Localized subject and name texts have the old number replaced in each
 * supported language, feeding one batch for the matching _L locale table and one for the main
 * table.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

import org.apache.commons.lang.StringUtils;

/**
 * The only instance state is the task given to the constructor; execute dereferences it directly,
 * so it must be non-null and carry a business key, bill number, entity number and process instance
 * id.
 */
public class ModifyWorkflowBillNoCmd implements Command<Void> {

    protected static Log logger = LogFactory.getLog(ModifyWorkflowBillNoCmd.class);

    /**
     * Sort order passed to both findByQueryFilters calls; it only orders the loaded rows, since
     * every queued update targets a single row by its own FID.
     */
    private static final String ORDER_BY = "createdate desc";
    /**
     * Column names in the _L locale tables, used by batchUpdateLocaleData to pick which localized
     * column a batch rewrites.
     */
    private static final String FNAME = "FNAME";
    private static final String FSUBJECT = "FSUBJECT";
    private TaskEntity task;

    public ModifyWorkflowBillNoCmd(TaskEntity task) {
        this.task = task;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        String businessKey = task.getBusinessKey();
        String oldBillNo = task.getBillNo();
        String entityNumber = task.getEntityNumber();
        Long processInstanceId = task.getProcessInstanceId();

        // Current bill number, looked up from the entity number and business key, compared below
        // against the number the task still stores.
        String newBillNo = TaskBehaviorUtil.getTaskBillNo(entityNumber, businessKey);

        logger.debug(String.format("更新流程中的单据编码：当前流程的businessKey:【%1$s】,实体编码【%2$s】,流程实例【%3$s】，旧的单据编码【%4$s】，新的单据编码【%5$s】",businessKey, entityNumber, processInstanceId, oldBillNo, newBillNo));

        // Example: stored "BN-001", current "BN-002" gives all updates; if either is blank or both
        // are equal, nothing is queued and null is returned.
        if (StringUtils.isNotBlank(oldBillNo) && StringUtils.isNotBlank(newBillNo) && !StringUtils.equals(oldBillNo, newBillNo)) {
            // 新的单据编号不为空
            if (WfUtils.isNotEmpty(newBillNo)) {
            	
            	// Each call loads its own rows and queues independent batches through its own
            	// entity manager, so the calls do not rely on one another's results.
            	updateBillNoInExecutions(commandContext, processInstanceId, newBillNo, oldBillNo);
            	
            	updateBillNoInTasks(commandContext, processInstanceId, newBillNo,oldBillNo);
            	
            	updateBillNoInHiTasks(commandContext, processInstanceId, newBillNo,oldBillNo);
            	
            	updateBillNoInHiProcInstance(commandContext, processInstanceId, newBillNo, oldBillNo);
            	
            	// Only FBILLNO is rewritten here, for every row of the process instance, so no
            	// locale text and no old number are needed.
            	updateBillNoInHiActInstance(commandContext, processInstanceId, newBillNo);
            	
            	updateBillNoInDeadLetterJob(commandContext, processInstanceId, newBillNo, oldBillNo);

            }
        }
        // Void command; the work is the batches handed to the entity managers.
        return null;
    }

    /**
     * 更新失败作业
     *
     * @param commandContext
     * @param processInstanceId
     * @param newBillNo
     * @param oldBillNo
     */
    private void updateBillNoInDeadLetterJob(CommandContext commandContext, Long processInstanceId, String newBillNo, String oldBillNo) {
        DeadLetterJobEntityManager deadLetterJobEntityManager = commandContext.getDeadLetterJobEntityManager();
        // Jobs are loaded by process instance id; with none found, nothing is queued for
        // dead-letter jobs.
        List<DeadLetterJobEntity> deadLetters = deadLetterJobEntityManager.findJobsByProcessInstanceId(processInstanceId);
        if (CollectionUtil.isNotEmpty(deadLetters)) {
            List<Object[]> subjectParams = new ArrayList<>();
            List<Object[]> keyversionParams = new ArrayList<>();
            List<Object[]> params = new ArrayList<>(deadLetters.size());
            for (DeadLetterJobEntity deadLetter : deadLetters) {
                Long id = deadLetter.getId();
                ILocaleString keyversion = deadLetter.getKeyversion();
                ILocaleString subject = deadLetter.getSubject();
                // builderLocaleValues rewrites subject and keyversion in place, so the toString
                // calls on the next lines see the replaced text; they must stay after these two
                // calls.
                builderLocaleValues(newBillNo, oldBillNo, subject, id, subjectParams);
                builderLocaleValues(newBillNo, oldBillNo, keyversion, id, keyversionParams);
                // Values follow the SQL placeholder order below: subject, keyversion (stored in
                // FNAME), then FID.
                params.add(new Object[]{subject.toString(), keyversion.toString(), id});
            }
            // Both locale batches target the same table but different columns, FSUBJECT for
            // subject and FNAME for keyversion.
            batchUpdateLocaleData(deadLetterJobEntityManager, subjectParams, FSUBJECT, "T_WF_DEADLETTERJOB_L");
            batchUpdateLocaleData(deadLetterJobEntityManager, keyversionParams, FNAME, "T_WF_DEADLETTERJOB_L");
            if (CollectionUtil.isNotEmpty(params)) {
                String sql = "UPDATE T_WF_DEADLETTERJOB SET FSUBJECT = ? , FNAME = ? WHERE FID= ?";
                // Main-table rows are sent in batches of 100.
                deadLetterJobEntityManager.addBatchSQLInfo(new BatchSQLInfo(sql, params, Integer.valueOf(100)));
            }
        }
    }

	/**
	 * 更新历史活动实例表的单据编码
	 * @param commandContext
	 * @param processInstanceId
	 * @param newBillNo
	 */
	private void updateBillNoInHiActInstance(CommandContext commandContext, Long processInstanceId, String newBillNo) {
		HistoricActivityInstanceEntityManager hiActInstanceManger = commandContext.getHistoricActivityInstanceEntityManager();

		List<Object[]> billNoParams = new ArrayList<>(1);
		// One parameter row whose WHERE clause matches every activity row of the process instance,
		// so the list is never empty at the check below.
		billNoParams.add(new Object[]{newBillNo, processInstanceId});
		if (CollectionUtil.isNotEmpty(billNoParams)) {
			String sql = "UPDATE T_WF_HIACTINST SET FBILLNO = ? WHERE FPROCINSTID= ?";
			hiActInstanceManger.addBatchSQLInfo(new BatchSQLInfo(sql, billNoParams, Integer.valueOf(100)));
		}
	}

    /**
     * 更新历史流程实例表的单据编码
     *
     * @param commandContext
     * @param processInstanceId
     * @param newBillNo
     * @param oldBillNo
     */
    private void updateBillNoInHiProcInstance(CommandContext commandContext, Long processInstanceId, String newBillNo, String oldBillNo) {
        // Filtering by primary id means normally one historic process instance row is loaded,
        // though the loop handles any count.
        QFilter q1 = new QFilter("id", "=", processInstanceId);
        QFilter[] qFilters = new QFilter[]{q1};
        HistoricProcessInstanceEntityManager hiProInstanceManger = commandContext.getHistoricProcessInstanceEntityManager();
        // Only the fields the loop reads are selected.
        List<HistoricProcessInstanceEntity> hiProInstances = hiProInstanceManger.findByQueryFilters(qFilters, "id,name,subject,billno", ORDER_BY);
        if (CollectionUtil.isNotEmpty(hiProInstances)) {
            List<Object[]> subjectParams = new ArrayList<>();
            List<Object[]> nameParams = new ArrayList<>();
            List<Object[]> params = new ArrayList<>(hiProInstances.size());
            for (HistoricProcessInstanceEntity hiProInstance : hiProInstances) {
                Long id = hiProInstance.getId();
                ILocaleString name = hiProInstance.getName();
                ILocaleString subject = hiProInstance.getSubject();
                builderLocaleValues(newBillNo, oldBillNo, subject, id, subjectParams);
                builderLocaleValues(newBillNo, oldBillNo, name, id, nameParams);
                // Order matches the placeholders: subject, name, bill number, FID.
                params.add(new Object[]{subject.toString(), name.toString(), newBillNo, id});
            }
            batchUpdateLocaleData(hiProInstanceManger, subjectParams, FSUBJECT, "T_WF_HIPROCINST_L");
            batchUpdateLocaleData(hiProInstanceManger, nameParams, FNAME, "T_WF_HIPROCINST_L");
            if (CollectionUtil.isNotEmpty(params)) {
                String sql = "UPDATE T_WF_HIPROCINST SET FSUBJECT = ? , FNAME = ? , FBILLNO = ? WHERE FID= ?";
                hiProInstanceManger.addBatchSQLInfo(new BatchSQLInfo(sql, params, Integer.valueOf(100)));
            }
        }
    }

    /**
     * 更新历史任务表的单据编码
     *
     * @param commandContext
     * @param processInstanceId
     * @param newBillNo
     */
    private void updateBillNoInHiTasks(CommandContext commandContext, Long processInstanceId, String newBillNo, String oldBillNo) {
        // Filtering by process instance id covers every historic task of the instance, not only
        // open ones.
        QFilter q1 = new QFilter("processInstanceId", "=", processInstanceId);
        QFilter[] qFilters = new QFilter[]{q1};
        HistoricTaskInstanceEntityManager hiTaskInsManager = commandContext.getHistoricTaskInstanceEntityManager();
        List<HistoricTaskInstanceEntity> hiTaskInstances = hiTaskInsManager.findByQueryFilters(qFilters, "id,subject,billno", ORDER_BY);
        if (CollectionUtil.isNotEmpty(hiTaskInstances)) {
            List<Object[]> subjectParams = new ArrayList<>();
            List<Object[]> params = new ArrayList<>(hiTaskInstances.size());
            for (HistoricTaskInstanceEntity hiTaskInstance : hiTaskInstances) {
                Long id = hiTaskInstance.getId();
                ILocaleString subject = hiTaskInstance.getSubject();
                builderLocaleValues(newBillNo, oldBillNo, subject, id, subjectParams);
                // Order matches the placeholders: subject, bill number, FID.
                params.add(new Object[]{subject.toString(), newBillNo, id});
            }
            batchUpdateLocaleData(hiTaskInsManager, subjectParams, FSUBJECT, "T_WF_HITASKINST_L");
            if (CollectionUtil.isNotEmpty(params)) {
                String sql = "UPDATE T_WF_HITASKINST SET FSUBJECT = ? , FBILLNO = ? WHERE FID= ?";
                hiTaskInsManager.addBatchSQLInfo(new BatchSQLInfo(sql, params, Integer.valueOf(100)));
            }
        }
    }

    /**
     * 更新任务表的单据编码
     *
     * @param commandContext
     * @param processInstanceId
     * @param newBillNo
     */
    private void updateBillNoInTasks(CommandContext commandContext, Long processInstanceId, String newBillNo, String oldBillNo) {
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        // Runtime tasks of the instance; with none, the task table is left untouched.
        List<TaskEntity> tasks = taskEntityManager.findTasksByProcessInstanceId(processInstanceId);
        if (CollectionUtil.isNotEmpty(tasks)) {
            List<Object[]> subjectParams = new ArrayList<>();
            List<Object[]> params = new ArrayList<>(tasks.size());
            for (TaskEntity taskEntity : tasks) {
                Long id = taskEntity.getId();
                ILocaleString subject = taskEntity.getSubject();
                builderLocaleValues(newBillNo, oldBillNo, subject, id, subjectParams);
                // Subject is read after builderLocaleValues so it carries the new number.
                params.add(new Object[]{subject.toString(), newBillNo, id});
            }
            batchUpdateLocaleData(taskEntityManager, subjectParams, FSUBJECT, "T_WF_TASK_L");
            if (CollectionUtil.isNotEmpty(params)) {
                String sql = "UPDATE T_WF_TASK SET FSUBJECT = ? , FBILLNO = ? WHERE FID= ?";
                taskEntityManager.addBatchSQLInfo(new BatchSQLInfo(sql, params, Integer.valueOf(100)));
            }
        }
    }

    /**
     * 更新执行表的单据编码
     *
     * @param commandContext
     * @param processInstanceId
     * @param newBillNo
     */
    private void updateBillNoInExecutions(CommandContext commandContext, Long processInstanceId, String newBillNo, String oldBillNo) {
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        // Only active executions are loaded, so inactive execution rows keep their old subject,
        // name and bill number.
        List<ExecutionEntity> executions = executionEntityManager.findActiveExecutionsByProcessInstanceId(processInstanceId);
        if (CollectionUtil.isNotEmpty(executions)) {
            List<Object[]> subjectParams = new ArrayList<>();
            List<Object[]> nameParams = new ArrayList<>();
            List<Object[]> params = new ArrayList<>(executions.size());
            for (ExecutionEntity execution : executions) {
                Long id = execution.getId();
                ILocaleString subject = execution.getSubject();
                ILocaleString name = execution.getName();
                builderLocaleValues(newBillNo, oldBillNo, subject, id, subjectParams);
                builderLocaleValues(newBillNo, oldBillNo, name, id, nameParams);
                // Order matches the placeholders: subject, name, bill number, FID.
                params.add(new Object[]{subject.toString(), name.toString(), newBillNo, id});
            }
            batchUpdateLocaleData(executionEntityManager, subjectParams, FSUBJECT, "T_WF_EXECUTION_L");
            batchUpdateLocaleData(executionEntityManager, nameParams, FNAME, "T_WF_EXECUTION_L");
            if (CollectionUtil.isNotEmpty(params)) {
                String sql = "UPDATE T_WF_EXECUTION SET FSUBJECT = ? , FNAME = ? , FBILLNO = ? WHERE FID= ?";
                executionEntityManager.addBatchSQLInfo(new BatchSQLInfo(sql, params, Integer.valueOf(100)));
            }
        }
    }

    /**
     * 组装多语言数据
     *
     * @param newBillNo
     * @param oldBillNo
     * @param localeValue
     * @param id
     * @param params
     */
    private void builderLocaleValues(String newBillNo, String oldBillNo, ILocaleString localeValue, Long id, List<Object[]> params) {
        // A null or empty locale value adds no rows, leaving the entity and params unchanged.
        if (WfUtils.isNotEmpty(localeValue)) {
            Lang[] supportLangs = WfUtils.getSupportLangs();
            // Languages come from WfUtils.getSupportLangs, so only those locales are rewritten; a
            // language with empty text is skipped and its locale row is not updated.
            for (Lang lang : supportLangs) {
                String langKey = lang.toString();
                String localeStr = localeValue.get(langKey);
                if (WfUtils.isNotEmpty(localeStr)) {
                    // String.replace swaps every literal occurrence: "Approve BN-001" with old
                    // "BN-001" and new "BN-002" becomes "Approve BN-002"; a longer number such as
                    // "BN-0010" would also become "BN-0020".
                    localeStr = localeStr.replace(oldBillNo, newBillNo);
                    // Writing back into the entity lets the caller's later toString produce the
                    // replaced text for the main table.
                    localeValue.setItem(langKey, localeStr);
                    // Order matches the locale SQL placeholders: text, FID, then FLOCALEID as the
                    // language string.
                    params.add(new Object[]{localeStr, id, langKey});
                }
            }
        }
    }

    /**
     * 批量更新多语言数据
     *
     * @param manger
     * @param params
     * @param updateField
     * @param tableName
     */
    private void batchUpdateLocaleData(EntityManager manger, List<Object[]> params, String updateField, String tableName) {
        // An empty params list, meaning no locale text was found, queues no statement.
        if (CollectionUtil.isNotEmpty(params) && WfUtils.isNotEmpty(updateField) && WfUtils.isNotEmpty(tableName)) {
            // Table and column names are joined into the SQL text; every caller here passes this
            // class's constants and table-name literals.
            String sql = "UPDATE " + tableName + " SET " + updateField + " = ? WHERE FID= ? AND FLOCALEID = ? ";
            // Locale rows go in batches of 500, against 100 for main-table updates.
            manger.addBatchSQLInfo(new BatchSQLInfo(sql, params, Integer.valueOf(500)));
        }
    }

}
