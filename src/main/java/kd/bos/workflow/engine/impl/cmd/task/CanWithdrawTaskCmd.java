/*
 * Decides which business documents in a batch can be withdrawn from workflow, and returns their
 * primary keys grouped under "notInProcess", "wfCanWithdraw", "wfCanWithdrawByAbandonProc" and
 * "notWithdrawCause", plus "withdrawDeleteBizJobIds" when keys with no execution remain. execute
 * queries the scope executions of the keys joined to their lastUserDealNode variable and sorts
 * each key by process type, suspension state and last handled node. Keys whose execution has a
 * super execution are settled afterwards by dealSubProc, and keys with no execution are checked
 * against the start-in-progress cache, timer jobs and dead-letter jobs. The helpers change, in
 * place, the sets and the cause map that execute passes them, so the order of the calls decides
 * the final grouping.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * Engine command whose only instance state is the object array; the entity number and DB route are
 * always read from objs[0], so every object is expected to share that entity type.
 */
public class CanWithdrawTaskCmd implements Command<Map<String, List<String>>>, Serializable {

    private static Log logger = LogFactory.getLog(CanWithdrawTaskCmd.class);
    private static final long serialVersionUID = 3892395658852847628L;
    /**
     * Documents to check; their primary key strings are the business keys matched against workflow
     * tables.
     */
    private DynamicObject[] objs;
    /**
     * Algo key passed to DB.queryDataSet for the main execution query.
     */
    private static final String WFWITHDRAW = "wf.withdraw";

    public CanWithdrawTaskCmd(DynamicObject[] objs) {
        this.objs = objs;
    }

    /*
     * 判断传入的单据是否可以撤回
     */
    @Override
    public Map<String, List<String>> execute(CommandContext commandContext) {
        // Stays empty when there are no objects, so callers get no categories at all.
        Map<String, List<String>> ret = new HashMap<String, List<String>>(4);
        if (objs == null || objs.length == 0) {
            return ret;
        }

        // allUnsubmitPks keeps every key in input order, and pksQuerySet receives ready-made
        // parenthesised IN lists.
        List<String> allUnsubmitPks = new ArrayList<String>(objs.length);
        List<String> pksQuerySet = new ArrayList<String>(objs.length);
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        char c = '\'';
        // j counts keys so every 100th closes the current group. Example: 250 keys give groups of
        // 100 and 100, and the last 50 are flushed after the loop.
        int j = 0;
        for (int i = 0; i < objs.length; i++) {
            String pkValue = objs[i].getPkValue().toString();
            allUnsubmitPks.add(pkValue);
            j++;
            // 单引号转义，避免拼接SQL时被注入
            String sqlPkValue = pkValue.replace("'", "''");

            // The 100th key of a group is closed with ')' instead of ',' and a fresh "(" is
            // started for the next group.
            if ((j % 100) == 0) {// 100个pk一组
                sb.append(c).append(sqlPkValue).append(c).append(')');
                pksQuerySet.add(sb.toString());
                sb = new StringBuilder();
                sb.append('(');
            } else {
                sb.append(c).append(sqlPkValue).append(c).append(',');
            }
        }
        // Drops the trailing comma of a partial group, turning "('a','b'," into "('a','b')". When
        // the count is an exact multiple of 100, sb holds only "(" and nothing is added.
        if (sb.length() > 1) {
            pksQuerySet.add(sb.substring(0, sb.length() - 1) + ")");
        }
        // The entity number comes from the first object only and is reused for the cache keys
        // below.
        String entityNumber = objs[0].getDataEntityType().getName();
        // With no definition for the entity, every key is reported as notInProcess and no workflow
        // table is queried.
        if (!ProcessDefinitionUtil.existProcessDefinitionByEntityNumber(entityNumber)) {
            // 此单据在流程中从未使用过
            ret.put("notInProcess", allUnsubmitPks);
            logger.debug(String.format("no process definition exists, entityNumber[%s].", entityNumber));
            return ret;
        }
        logger.debug("exist process definition, start query db.");
        // 执行一次性查询
        Set<String> wfCanWithdrawPksByAbandonProcess = new HashSet<String>(16); 
        Map<String, String> canNotWithdrawCauses = new HashMap<String, String>(16); 
        Set<String> wfCanWithdrawPks = new HashSet<String>(16); 
        Set<String> onlyHaveBizFlowPks = new HashSet<String>(16); 
        // Starts with every key in input order. A key is removed once an execution or job is found
        // for it, and whatever is left is reported as not in process.
        Set<String> noProcessPks = new LinkedHashSet<String>(allUnsubmitPks);

        // Keyed by super execution id; each entry holds the child row's lastUserDealNode text and
        // its process definition and instance ids for dealSubProc.
        Map<Long, Map<String, Object>> superExeInfos = new HashMap<Long, Map<String, Object>>(16); 
        // objs is non-empty here, so at least one IN group always exists.
        if (!pksQuerySet.isEmpty()) {
            // Caches the withdraw-in-auditing flag per "procDefId_procInstId" and is shared by the
            // main loop and dealSubProc, so each process is loaded once.
            Map<String, Boolean> procsStatus = new HashMap<String, Boolean>(); 

            StringBuffer sql = new StringBuffer();
            // Selects scope executions (FISSCOPE = '1') of the keys together with the text of
            // their lastUserDealNode variable. Because the WHERE clause tests b.FNAME, executions
            // without that variable return no row even though the join is LEFT.
            sql.append("SELECT ").append("b.ftext text1,")
                    .append("a.FBUSINESSKEY businessKey, a.FPROCDEFID procDefId, a.FPROCINSTID procInstId, a.fprocesstype processType, a.FSUPEREXEC superExecId, a.fsuspensionstate suspensionState ").append("FROM  ")
                    .append("t_wf_execution a ").append("LEFT JOIN t_wf_hivarinst b ON b.FPROCINSTID = a.FPROCINSTID ").append("WHERE ")
                    .append("b.FNAME = 'lastUserDealNode' ").append("AND a.FISSCOPE = '1' ").append("AND a.FBUSINESSKEY IN ");
            // Holds keys that have at least one non-BizFlow execution, so a later BizFlow row
            // cannot mark them as business-flow only.
            Set<String> haveProcessPks = new HashSet<String>(16);
            DataSet unionDs = null;
            try {
                // Runs one query per group of 100 and unions the results into a single DataSet,
                // which is read once and closed in the finally block.
                for (String businessKeyStr : pksQuerySet) {
                    StringBuilder tm = new StringBuilder();
                    tm.append(sql).append(businessKeyStr);
                    DataSet ds = DB.queryDataSet(WFWITHDRAW, DBRoute.workflow, tm.toString());
                    if (unionDs == null) {
                        unionDs = ds;
                        continue;
                    }
                    unionDs = unionDs.union(ds);
                }

                if (null != unionDs) {
                    Iterator<Row> iter = unionDs.iterator();
                    while (iter.hasNext()) {
                        Row r = iter.next();
                        String businessKey = r.getString("businessKey");
                        // Any execution row, whatever its type, shows the key is not free of
                        // workflow.
                        noProcessPks.remove(businessKey);
                        String processType = r.getString("processType");
                        // A key may have several scope executions. A BizFlow row marks the key as
                        // business-flow only unless a non-BizFlow row for the same key was seen,
                        // and any non-BizFlow row removes that mark, whatever the row order.
                        if (processType.equals("BizFlow")) {
                            // 仅有业务流的单据视为不在流程中
                            if (!haveProcessPks.contains(businessKey)) {
                                onlyHaveBizFlowPks.add(businessKey);
                            }
                            continue;
                        }
                        onlyHaveBizFlowPks.remove(businessKey);
                        haveProcessPks.add(businessKey);
                        String suspensionState = r.getString("suspensionState");
                        // Suspension state "2" records the suspended cause and skips the key,
                        // leaving it out of every withdrawable set.
                        if ("2".equals(suspensionState)) {
                            canNotWithdrawCauses.put(businessKey, String.format("%s_%s", businessKey,
                                    ResManager.loadKDString("撤回失败。当前流程已挂起，不能撤回。", "CanWithdrawTaskCmd_1", "bos-wf-engine", new Object[0])));
                            continue;
                        }
                        String hiVarInst = r.getString("text1");
                        // A non-empty super execution id means the execution is a sub-process; the
                        // decision is deferred to dealSubProc. A later row with the same super id
                        // overwrites the earlier entry.
                        Long superExeId = r.getLong("superExecId");
                        if (WfUtils.isNotEmpty(superExeId)) {
                            Map<String, Object> info = new HashMap<String, Object>(4);
                            superExeInfos.put(superExeId, info);
                            info.put("var", hiVarInst);
                            Long procDefId = r.getLong("procDefId");
                            Long procInstId = r.getLong("procInstId");
                            info.put("procDefId", procDefId);
                            info.put("procInstId", procInstId);
                            continue;
                        }
                        // The key is added first and then removed if the last handled node is not
                        // a start node or if a listener refuses.
                        wfCanWithdrawPks.add(businessKey);
                        // Only the last-node values "start" and "startProcessInstance" leave the
                        // key withdrawable, subject to the can-withdraw listeners.
                        if (hiVarInst.equals("start") || hiVarInst.equals("startProcessInstance")) {
                            if (!validateCanWithdraw(businessKey, commandContext, canNotWithdrawCauses)) {//校验流程撤回监听器
                                wfCanWithdrawPks.remove(businessKey);//如果监听器返回不能撤回从wfCanWithdrawPks移除
                            }
                        }else {
                            // Records the already-approved cause, then lets
                            // addAbandonWitdrawBusinesskey move the key to the abandon set and
                            // clear that cause when the process allows withdrawal during auditing.
                            canNotWithdrawCauses.put(businessKey, String.format("%s_%s", businessKey,
                                    ResManager.loadKDString("撤回失败：当前流程已审批，不能撤回。", "CanWithdrawTaskCmd_2", "bos-wf-engine", new Object[0])));
                            wfCanWithdrawPks.remove(businessKey);

                            Long procDefId = r.getLong("procDefId");
                            Long procInstId = r.getLong("procInstId");
                            addAbandonWitdrawBusinesskey(wfCanWithdrawPksByAbandonProcess, procsStatus, procDefId, procInstId, businessKey, canNotWithdrawCauses);
                        }
                    }
                    logger.debug("wfCanWithdrawPks filter start end:"+WfUtils.listToString(wfCanWithdrawPks, ","));
                        }

                    } finally {
                        if (unionDs != null) {
                            unionDs.close();
                        }
                    }
            
            // Runs after the main loop so superExeInfos is complete and wfCanWithdrawPks already
            // holds the keys that its non-BizFlow branch checks.
            dealSubProc(commandContext, wfCanWithdrawPksByAbandonProcess, canNotWithdrawCauses, wfCanWithdrawPks,
                    superExeInfos, procsStatus);
            // Keys with no execution row may still be starting; the cache lookup blocks those with
            // the starting cause.
            if (!noProcessPks.isEmpty()) {
                // 启动中的流程不能撤回
                Set<String> currentStartProcessPks = new HashSet<String>(noProcessPks.size());
                for (String pk : noProcessPks) {
                    if (WfCacheHelper.existCurrentStartProcessBusinessKey(entityNumber, pk)) {
                        currentStartProcessPks.add(pk);
                        canNotWithdrawCauses.put(pk, String.format("%s_%s", pk,
                                ResManager.loadKDString("撤回失败：当前流程正在启动中，暂时不能撤回，请稍后重试。", "CanWithdrawTaskCmd_4", "bos-wf-engine", new Object[0])));
                    }
                }
                // Removed so these keys are neither reported as not in process nor matched against
                // job tables.
                noProcessPks.removeAll(currentStartProcessPks);
            }

            // 需要排除已经执行过的timer job/deadletter job
            filterExeutedTimerjobPks(noProcessPks, wfCanWithdrawPks, canNotWithdrawCauses);
            if (!noProcessPks.isEmpty()) {
                // Dead-letter jobs are only looked up for keys that still have no execution or
                // timer job.
                filterDeadletterStartjob(wfCanWithdrawPks, noProcessPks, canNotWithdrawCauses);
            }
        }
        logger.debug(String.format("notInProcess : %s", WfUtils.listToString(noProcessPks, ",")));
        logger.debug(String.format("notInProcess-onlyBizflowPks : %s", WfUtils.listToString(onlyHaveBizFlowPks, ",")));
        logger.debug(String.format("wfCanWithdrawPks : %s", WfUtils.listToString(wfCanWithdrawPks, ",")));
        logger.debug(String.format("wfCanWithdrawPksByAbandonProcess : %s", WfUtils.listToString(wfCanWithdrawPksByAbandonProcess, ",")));
        logger.debug(String.format("canNotWithdrawCauses : %s", WfUtils.listToString(canNotWithdrawCauses.values(), ",")));
        // 组装数据
        List<String> notInProcessPks = new ArrayList<String>(16);
        notInProcessPks.addAll(noProcessPks);
        notInProcessPks.addAll(onlyHaveBizFlowPks);
        ret.put("notInProcess", new ArrayList<String>(notInProcessPks));
        ret.put("wfCanWithdraw", new ArrayList<String>(wfCanWithdrawPks));
        ret.put("wfCanWithdrawByAbandonProc", new ArrayList<String>(wfCanWithdrawPksByAbandonProcess));
        ret.put("notWithdrawCause", new ArrayList<String>(canNotWithdrawCauses.values()));
        // The job-record lookup and its cache writes run only when keys without any process
        // remain.
        if (!noProcessPks.isEmpty()) {
            List<String> bizJobIds = findInBizJobsAndCache(noProcessPks);// 需要删除的job
            ret.put("withdrawDeleteBizJobIds", bizJobIds);
        }
        return ret;
    }

    /**
     * Loads the super executions recorded in superExeInfos and decides withdrawal under the
     * business key of the super execution row, using the child's lastUserDealNode text. A BizFlow
     * parent makes the key a withdraw candidate; a non-BizFlow parent only affects keys that the
     * main loop already placed in wfCanWithdrawPks.
     */
    private void dealSubProc(CommandContext commandContext, Set<String> wfCanWithdrawPksByAbandonProcess,
            Map<String, String> canNotWithdrawCauses, Set<String> wfCanWithdrawPks,
            Map<Long, Map<String, Object>> superExeInfos, Map<String, Boolean> procsStatus) {
        if (!superExeInfos.isEmpty()) {
            // Ids are split into IN lists of at most 500 and queried in batches under the
            // "wf.superExe.wdExe" key.
            List<String> inProcessCanWdPksSet = WfUtils.formatInQueryParam(new ArrayList<>(superExeInfos.keySet()), 500, false);
            String superExeSql = "select fid, fprocdefid, fprocinstid, fprocesstype, fbusinesskey from t_wf_execution where fid in ";
            DataSet ds = WfUtils.batchQueryByIn(superExeSql, inProcessCanWdPksSet, "wf.superExe.wdExe", false);
            try {
                if (ds != null) {
                    Iterator<Row> iter = ds.iterator();
                    while (iter.hasNext()) {
                        Row r = iter.next();
                        Long superExeId = r.getLong("fid");
                        String businessKey = r.getString("fbusinesskey");
                        String processType = r.getString("fprocesstype");
                        // The entry stored by the main loop for this super execution id, carrying
                        // the child's last-node text and ids.
                        Map<String, Object> info = superExeInfos.get(superExeId);
                        Object var = info.get("var");
                        // Under a BizFlow parent the key is added here even if the main loop never
                        // added it, then kept or removed by the same start-node and listener
                        // rules.
                        if (processType.equals("BizFlow")) {
                            wfCanWithdrawPks.add(businessKey);
                            if (var.equals("start") || var.equals("startProcessInstance")) {
                                if (!validateCanWithdraw(businessKey, commandContext, canNotWithdrawCauses)) {//校验流程撤回监听器
                                    wfCanWithdrawPks.remove(businessKey);//如果监听器返回不能撤回从wfCanWithdrawPks移除
                                }
                                continue;
                            }
                            canNotWithdrawCauses.put(businessKey, String.format("%s_%s", businessKey,
                                    ResManager.loadKDString("撤回失败：当前流程已审批，不能撤回。", "CanWithdrawTaskCmd_2", "bos-wf-engine", new Object[0])));
                            wfCanWithdrawPks.remove(businessKey);
                            // The BizFlow branch reads the withdraw setting from the child process
                            // ids saved by the main loop.
                            Long procDefId = (Long) info.get("procDefId");
                            Long procInstId = (Long) info.get("procInstId");
                            addAbandonWitdrawBusinesskey(wfCanWithdrawPksByAbandonProcess, procsStatus, procDefId, procInstId, businessKey, canNotWithdrawCauses);
                            continue;
                        }
                        // Keys the main loop rejected or never added are left untouched in this
                        // branch.
                        if (wfCanWithdrawPks.contains(businessKey)) {
                            if (var.equals("start") || var.equals("startProcessInstance")) {
                                if (!validateCanWithdraw(businessKey, commandContext, canNotWithdrawCauses)) {//校验流程撤回监听器
                                    wfCanWithdrawPks.remove(businessKey);//如果监听器返回不能撤回从wfCanWithdrawPks移除
                                }
                                continue;
                            }
                            canNotWithdrawCauses.put(businessKey, String.format("%s_%s", businessKey,
                                    ResManager.loadKDString("撤回失败：当前流程已审批，不能撤回。", "CanWithdrawTaskCmd_2", "bos-wf-engine", new Object[0])));
                            wfCanWithdrawPks.remove(businessKey);
                            // Here the withdraw setting is read from the super execution's own
                            // process ids, not the child's.
                            Long procDefId = r.getLong("fprocdefid");
                            Long procInstId = r.getLong("fprocinstid");
                            addAbandonWitdrawBusinesskey(wfCanWithdrawPksByAbandonProcess, procsStatus, procDefId, procInstId, businessKey, canNotWithdrawCauses);
                        }
                    }
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
    }

    /**
     * Checks keys without any execution against dead-letter start jobs. An address-process-event
     * job makes the key withdrawable and caches the job id as a root id; any other matching job
     * records the suspended-at-start cause. Each matched key leaves noProcessPks.
     */
    private void filterDeadletterStartjob(Set<String> wfCanWithdrawPks, Set<String> noProcessPks,
            Map<String, String> canNotWithdrawCauses) {
        // Keys are quoted and grouped into IN lists of at most 500.
        List<String> inProcessCanWdPksSet = WfUtils.formatInQueryParam(new ArrayList<>(noProcessPks), 500, true);
        String deadJobQuerySql = "select fid id,FBUSINESSKEY businesskey,FHANDLERTYPE handleType from t_wf_deadletterjob twd where fhandlertype in ('start-process-event'," + "'address-process-event') and "
                + "fbusinesskey in ";
        DataSet ds = WfUtils.batchQueryByIn(deadJobQuerySql, inProcessCanWdPksSet, "wf.deadletter.wdExe", false);
        try {
            if (ds != null) {
                List<String> rootJobIds = new ArrayList<String>(16);
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row r = iter.next();
                    String pk = r.getString("businesskey");
                    noProcessPks.remove(pk);
                    String handlerType = r.getString("handleType");
                    if ("address-process-event".equals(handlerType)) {
                        rootJobIds.add(String.valueOf(r.getLong("id")));
                        wfCanWithdrawPks.add(pk);
                        // 集合地址流程直接撤回
                    } else {
                        wfCanWithdrawPks.remove(pk);
                        canNotWithdrawCauses.put(pk, String.format("%s_%s", pk,
                                ResManager.loadKDString("撤回失败：当前流程启动时挂起，不能撤回。", "CanWithdrawTaskCmd_3", "bos-wf-engine", new Object[0])));
                    }
                }
                // Root job ids are cached under the entity number only when at least one address
                // job was found.
                if (!rootJobIds.isEmpty()) {
                    String entityNumber = objs[0].getDataEntityType().getName();
                    WfCacheHelper.putWithdrawTimerOrDeadJobRootId(entityNumber, rootJobIds.toArray(new String[0]));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * Checks no-process and withdrawable keys against timer jobs of five handler types. An
     * address-process-event job makes the key withdrawable and caches its id; any other type
     * removes the key and records the retry cause. With several rows for one key, the last row
     * read decides its membership.
     */
    private void filterExeutedTimerjobPks(Set<String> noProcessPks, Set<String> wfCanWithdrawPks,
            Map<String, String> canNotWithdrawCauses) {
        // Copies both sets into one list, so a single batched query covers them.
        List<Object> filterPks = new ArrayList<Object>(noProcessPks);
        filterPks.addAll(wfCanWithdrawPks);
        if (!filterPks.isEmpty()) {
            List<String> inProcessCanWdPksSet = WfUtils.formatInQueryParam(filterPks, 500, true);
            String timerJobQuerySql = "SELECT FBUSINESSKEY businesskey,FHANDLERTYPE handlerType,fid id FROM t_wf_timerjob WHERE FHANDLERTYPE in ('address-process-event','async-continuation'," + "'async-trigger','start-process-event','multi-async-continuation') "
                    + "AND FBUSINESSKEY in ";
            DataSet ds = WfUtils.batchQueryByIn(timerJobQuerySql, inProcessCanWdPksSet, "wf.timerjob.wdExe", false);
            try {
                if (ds != null) {
                    List<String> rootJobIds = new ArrayList<String>(16);
                    Iterator<Row> iter = ds.iterator();
                    while (iter.hasNext()) {
                        Row r = iter.next();
                        String pk = r.getString("businesskey");
                        noProcessPks.remove(pk);
                        String handlerType = r.getString("handlerType");
                        if ("address-process-event".equals(handlerType)) {
                            rootJobIds.add(String.valueOf(r.getLong("id")));
                            wfCanWithdrawPks.add(pk);
                        } else {
                            wfCanWithdrawPks.remove(pk);
                            canNotWithdrawCauses.put(pk, String.format("%s_%s", pk,
                                    ResManager.loadKDString("撤回失败：当前流程出错正在重试，不能撤回。", "CanWithdrawTaskCmd_5", "bos-wf-engine", new Object[0])));
                        }
                    }
                    if (!rootJobIds.isEmpty()) {
                        String entityNumber = objs[0].getDataEntityType().getName();
                        WfCacheHelper.putWithdrawTimerOrDeadJobRootId(entityNumber, rootJobIds.toArray(new String[0]));
                    }
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
    }

    /**
     * Looks up whether the process allows withdrawal during auditing and, when the flag is true,
     * moves the key into the abandon set and drops the cause the caller just recorded. The key
     * stays out of wfCanWithdrawPks either way.
     */
    private void addAbandonWitdrawBusinesskey(Set<String> wfCanWithdrawObjsByAbandonProcess,
            Map<String, Boolean> procsStatus, Long procDefId, Long procInstId, String pk,
            Map<String, String> canNotWithdrawCauses) {
        // 缓存：<procDefId_procInstId, withdrawProcInAuditing>
        StringBuilder prcstatusb = new StringBuilder();
        // The cache key joins both ids, e.g. procDefId 1001 and procInstId 2002 give "1001_2002".
        prcstatusb.append(procDefId).append('_').append(procInstId);
        String procsStatusMapKey = prcstatusb.toString();
        Boolean status = procsStatus.get(procsStatusMapKey);
        if (status == null) {
            Process proc = ProcessDefinitionUtil.getProcess(procDefId, procInstId);
            status = proc.getWithdrawProcInAuditing();
            // A null flag is not cached, so that process is loaded again for the next key that
            // needs it.
            if (status != null) {
                procsStatus.put(procsStatusMapKey, status);
            }
        }
        if (status != null && status) {
            wfCanWithdrawObjsByAbandonProcess.add(pk);
            canNotWithdrawCauses.remove(pk);
        }
    }

    /**
     * Returns true when the key has no current tasks. Otherwise it loads the process from the
     * first task's ids and runs the can-withdraw listeners for every task's user task until one
     * returns false. Any exception is logged and also yields false; both failures record the same
     * cause.
     */
    private boolean validateCanWithdraw(String businessKey, CommandContext commandContext, Map<String, String> notWitdrawCauses) {
        boolean ret = true;
        try {
            TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
            List<TaskEntity> taskEntitys = taskEntityManager.findTasksByBusinessKey(businessKey);
            if (taskEntitys != null && !taskEntitys.isEmpty()) {
                Process process = ProcessDefinitionUtil.getProcess(taskEntitys.get(0).getProcessDefinitionId(), taskEntitys.get(0).getProcessInstanceId());
                for (TaskEntity taskEntity : taskEntitys) {
                    UserTask userTask = (UserTask) process.getFlowElement(taskEntity.getTaskDefinitionKey(), true);
                    // The assignment keeps ret equal to the last listener result, so the loop
                    // stops at the first refusal.
                    if (!(ret = commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                                    .executeCanWithdrawListeners(userTask, taskEntity))) {
                        notWitdrawCauses.put(businessKey, String.format("%s_%s", businessKey,
                                ResManager.loadKDString("撤回失败，原因：当前节点不能撤回。", "CanWithdrawTaskCmd_0", "bos-wf-engine", new Object[0])));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("validateCanWithdraw error : " + WfUtils.getExceptionStacktrace(e));
            notWitdrawCauses.put(businessKey, String.format("%s_%s", businessKey,
                    ResManager.loadKDString("撤回失败，原因：当前节点不能撤回。", "CanWithdrawTaskCmd_0", "bos-wf-engine", new Object[0])));
            ret = false;
        }
        return ret;
    }

    /**
     * Reads job records for keys with no process from the business database route of the entity,
     * not the workflow route. It caches the job ids for deletion and removes the keys from the
     * address-key cache. It returns an empty list when the table is absent.
     */
    private List<String> findInBizJobsAndCache(Collection<String> notInProcessPks) {
        List<String> bizJobIds = new ArrayList<String>(16);
        List<String> bizDBPKs = new ArrayList<String>(16);
        String dbRouteKey = objs[0].getDataEntityType().getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        boolean existTable = DB.exitsTable(dbRoute, "t_wf_jobrecord");
        if (!existTable) {
            return bizJobIds;
        }
        String queryBizJobsSql = "SELECT fid jobId,FBUSINESSKEY businesskey from t_wf_jobrecord where FBUSINESSKEY in  ";
        // Keys are quoted and grouped into IN lists of at most 100, one query per list, unioned
        // into one DataSet.
        List<String> queryPksSet = WfUtils.formatInQueryParam(new ArrayList<>(notInProcessPks), 100, true);
        DataSet unionDs = null;
        try {
            for (String queryPks : queryPksSet) {
                logger.debug("current query is " + queryBizJobsSql + queryPks);
                DataSet ds = DB.queryDataSet("wf.withdraw.queryBizJobs", dbRoute, queryBizJobsSql + queryPks);
                if (unionDs == null) {
                    unionDs = ds;
                    continue;
                }
                unionDs = unionDs.union(ds);
            }
            if (unionDs != null) {
                Iterator<Row> iter = unionDs.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    bizJobIds.add(String.valueOf(row.getLong("jobId")));
                    bizDBPKs.add(row.getString("businesskey"));
                }
                // The caches are written whenever a DataSet exists, even when it had no rows and
                // the arrays are empty.
                String entityNumber = objs[0].getDataEntityType().getName();
                WfCacheHelper.putWithdrawDeleteBizJobs(entityNumber, bizJobIds.toArray(new String[0]));
                WfCacheHelper.removeAddressPksBatch(entityNumber, bizDBPKs.toArray(new String[0]));
            }
        } catch (Exception e) {
            // A failure is only logged, and the ids collected before it are still returned.
            logger.warn("withdraw.queryBizJobs error : " + WfUtils.getExceptionStacktrace(e));
        } finally {
            if (unionDs != null) {
                unionDs.close();
                unionDs = null;
                logger.debug("close DataSet!");
            }
        }
        return bizJobIds;
    }
}
