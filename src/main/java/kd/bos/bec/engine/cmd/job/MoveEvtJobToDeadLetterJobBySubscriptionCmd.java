/*
 * Runs one manual maintenance action on the event jobs of a single subscription, matched by
 * executionId and chosen by string flags in a parameter map. execute parses the map into fields,
 * requires exactly one action flag to be true, then calls executeJob loops times, so every action
 * reads the same shared fields. The actions delete timer or dead-letter jobs in a date window,
 * move matching timer jobs into the dead-letter table with error type handleSuspendTimer, or
 * return dead-letter jobs of one suspend error type to executable jobs. Deletion flows from
 * deleteJobLoop through deleteEventClosedJob, which pages ids, to deleteEventClosedExecute, which
 * deletes each group in its own transaction.
 */
package kd.bos.bec.engine.cmd.job;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityImpl;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntity;
import kd.bos.bec.engine.persistence.job.EvtTimerJobEntityImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.exception.WFEngineException;

import com.google.common.primitives.Booleans;

public class MoveEvtJobToDeadLetterJobBySubscriptionCmd implements Command<EvtDeadLetterJobEntity>, Serializable {

    private static final long serialVersionUID = 1L;
    protected static Log log = LogFactory.getLog(MoveEvtJobToDeadLetterJobBySubscriptionCmd.class);

    protected Long subscriptionId;
    private Map<String, Object> param;
    /**
     * Row limit passed to each query, and the total that deleteJobLoop splits into passes;
     * defaults to 1000 when the "count" parameter is empty.
     */
    private int count;
    /**
     * Number of times executeJob repeats the chosen action; defaults to 1.
     */
    private int loops;
    /**
     * Upper bound of the date window; defaults to the engine clock's current time when
     * "dateTimestampUp" is absent.
     */
    private Date dateUp;
    /**
     * Lower bound of the date window, null when "dateTimestampDown" is absent; deletion and
     * recovery refuse to run without it, while suspension then applies no lower bound.
     */
    private Date dateDown;
    private boolean ifMoveToDeadLetter;//由人工强制把指定订阅的定时任务挂起，移入死信队列。
    private boolean ifRecoverAuto;//由人工唤醒错误类型为handleSuspend的死信任务。
    private boolean ifRecoverHandle;//由人工唤醒错误类型为handleSuspendTimer的死信任务。
    private boolean ifDeleteTimerDirectly;//根据指定时间范围直接删除定时任务。
    private boolean ifDeleteDeadletterDirectly;//根据指定时间范围。

    public MoveEvtJobToDeadLetterJobBySubscriptionCmd(Map<String, Object> param) {
        this.param = param;
    }

    /**
     * Returns null on every path that completes; parse failures and any Exception thrown by the
     * actions are caught and logged below rather than propagated.
     */
    @Override
    public EvtDeadLetterJobEntity execute(CommandContext commandContext) {
        if (this.param != null && !this.param.isEmpty()) {
            try {
                // Every parameter is read as a String, so a value of another type fails the cast
                // and ends in the catch block.
                String countStr = (String) this.param.get("count");
                if (WfUtils.isNotEmpty(countStr)) {
                    this.count = Integer.parseInt(countStr);
                } else {
                    this.count = 1000;
                }

                String loopsStr = (String) this.param.get("loops");
                if (WfUtils.isNotEmpty(loopsStr)) {
                    this.loops = Integer.parseInt(loopsStr);
                } else {
                    this.loops = 1;
                }
                // A missing or non-numeric subscriptionId makes Long.valueOf throw, which also
                // lands in the catch block.
                this.subscriptionId = Long.valueOf((String) this.param.get("subscriptionId"));
                if (WfUtils.isEmpty(this.subscriptionId)) {
                    log.debug("事件中心手工调度，请配置订阅id和执行数量");
                    return null;
                }

                String timestampUp = (String) this.param.get("dateTimestampUp");
                // Both bounds must match this pattern; a string that does not makes parse throw
                // and the command stops without running any action.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                this.dateUp = timestampUp != null ? formatter.parse(timestampUp) : commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
                String timestampDown = (String) this.param.get("dateTimestampDown");
                this.dateDown = timestampDown != null ? formatter.parse(timestampDown) : null;

                this.ifDeleteTimerDirectly = Boolean.parseBoolean((String) this.param.get("ifDeleteTimerDirectly"));
                this.ifDeleteDeadletterDirectly = Boolean.parseBoolean((String) this.param.get("ifDeleteDeadletterDirectly"));
                this.ifMoveToDeadLetter = Boolean.parseBoolean((String) this.param.get("ifMoveToDeadLetter"));
                this.ifRecoverAuto = Boolean.parseBoolean((String) this.param.get("ifRecoverAuto"));
                this.ifRecoverHandle = Boolean.parseBoolean((String) this.param.get("ifRecoverHandle"));
                // Exactly one action must be chosen: with only ifMoveToDeadLetter set to "true"
                // the count is 1 and the loop runs; with none or two set, nothing runs.
                int trueCount = Booleans.countTrue(this.ifDeleteTimerDirectly, this.ifDeleteDeadletterDirectly, this.ifMoveToDeadLetter, this.ifRecoverAuto, this.ifRecoverHandle);
                if (1 != trueCount) {
                    log.debug("事件中心手工调度，应该只干一件事，返回。");
                    return null;
                }

                // Each pass issues fresh queries, each bounded by count.
                for(int i = 0; i < this.loops; ++i) {
                    this.executeJob(commandContext);
                }
            } catch (Exception e) {
                log.error(WfUtils.getExceptionStacktrace(e));
            }

            return null;
        } else {
            log.debug("事件中心清理重试订阅，参数为空");
            return null;
        }
    }

    /**
     * Dispatches on the flags; because execute allows only one true flag, at most one of these
     * branches does work per call.
     */
    private void executeJob(CommandContext commandContext) {
        if (this.ifDeleteTimerDirectly) {
            this.deleteJobLoop("evt_timerjob");
        }

        if (this.ifDeleteDeadletterDirectly) {
            this.deleteJobLoop("evt_deadletterjob");
        }

        if (this.ifMoveToDeadLetter) {
            List<EvtTimerJobEntity> evtTimerJobEntitys = this.loadEvtTimerJobsForSuspand(commandContext);

            for (EvtTimerJobEntity entity : evtTimerJobEntitys) {
                // Wraps a localized message naming the job id in a WFEngineException whose type,
                // handleSuspendTimer, is the same error type that ifRecoverHandle later selects
                // for recovery.
                String info = String.format(ResManager.loadKDString("Job[%s]重试被手工挂起。", "MoveEvtJobToDeadLetterJobBySubscriptionCmd_0", "bos-wf-engine", new Object[0]), entity.getId());
                WFEngineException e = new WFEngineException("", new Exception(info));
                e.setType("handleSuspendTimer");
                commandContext.getEvtJobManager().moveEvtJobToDeadLetterJob(entity, e);
            }
        }

        if (this.ifRecoverAuto || this.ifRecoverHandle) {
            // Recovery needs both bounds with dateDown not after dateUp; otherwise it only logs
            // and no job is moved.
            if (this.dateDown != null && this.dateDown.compareTo(this.dateUp) <= 0) {
                List<Long> evtDeadLetterJobEntitys = this.loadDeadletterJobsForRecover(commandContext);

                for (Long id : evtDeadLetterJobEntitys) {
                    // Each id is reloaded as a full record; a null result is skipped.
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "evt_deadletterjob");
                    if (obj != null) {
                        EvtDeadLetterJobEntity job = new EvtDeadLetterJobEntityImpl(obj);
                        // The retry count given to the executable job comes from
                        // MessageServiceUtil, using the job and the engine's async executor retry
                        // setting.
                        int retries = MessageServiceUtil.getJobEntityRestries(job, null, commandContext.getProcessEngineConfiguration().getAsyncExecutorNumberOfRetries());
                        commandContext.getEvtJobManager().moveDeadLetterJobToExecutableEvtJob(job, retries);
                    }
                }
            } else {
                log.debug("请规定正确的时间下限和时间上限");
            }
        }

    }

    /**
     * Collects up to count dead-letter ids for the subscription created within dateDown to dateUp,
     * both bounds included, lowest id first, narrowed to the one selected suspend error type.
     */
    private List<Long> loadDeadletterJobsForRecover(CommandContext commandContext) {
        log.debug(String.format("激活查询参数%1$s,%2$s,%3$s", this.dateUp, this.subscriptionId, this.dateDown));
        List<Long> idList = new ArrayList<>();
        QFilter filter = new QFilter("executionId", "=", this.subscriptionId);
        filter.and("createDate", ">=", this.dateDown);
        filter.and("createDate", "<=", this.dateUp);
        if (this.ifRecoverAuto) {
            filter.and("errorType", "=", "handleSuspend");
        }

        if (this.ifRecoverHandle) {
            filter.and("errorType", "=", "handleSuspendTimer");
        }

        DataSet dataSet = QueryServiceHelper.queryDataSet("MoveEvtJobToDeadLetterJobBySubscriptionCmd", "evt_deadletterjob", "id", new QFilter[]{filter}, "id asc", this.count);
        // Remembers a failure from the read loop so that a failure in close is attached to it as
        // suppressed instead of replacing it.
        Throwable e = null;

        try {
            while(dataSet != null && dataSet.hasNext()) {
                Row row = dataSet.next();
                idList.add(Long.valueOf(row.getString("id")));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dataSet != null) {
                if (e != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        return idList;
    }

    /**
     * Loads up to count timer jobs for the subscription with duedate after dateDown and up to
     * dateUp, latest due date first, wrapping each row as an EvtTimerJobEntity built from the
     * fields the timer job entity manager selects.
     */
    private List<EvtTimerJobEntity> loadEvtTimerJobsForSuspand(CommandContext commandContext) {
        List<EvtTimerJobEntity> timerJobs = new ArrayList<>();
        QFilter filter = new QFilter("executionId", "=", this.subscriptionId);
        // Only jobs whose lockOwnerId equals the configured lock tag are selected, or equals a
        // single space when no tag is configured.
        String lockTag = WfConfigurationUtil.getLockTag();
        if (WfUtils.isNotEmpty(lockTag)) {
            filter.and("lockOwnerId", "=", lockTag);
        } else {
            filter.and("lockOwnerId", "=", " ");
        }

        filter.and("duedate", "<=", this.dateUp);
        // The lower bound is exclusive here, whereas deletion uses an inclusive lower bound.
        if (this.dateDown != null) {
            filter.and("duedate", ">", this.dateDown);
        }

        log.debug(String.format("查询参数%1$s,%2$s,%3$s,%4$s", this.dateUp, lockTag, this.subscriptionId, this.dateDown));
        DynamicObjectCollection tmp = QueryServiceHelper.query("evt_timerjob", commandContext.getEvtTimerJobEntityManager().getSelectFields(), new QFilter[]{filter}, "duedate desc", this.count);
        if (tmp != null && !tmp.isEmpty()) {
            for (DynamicObject d : tmp) {
                EvtTimerJobEntity t = new EvtTimerJobEntityImpl(d);
                timerJobs.add(t);
            }
        }

        log.debug(String.format("loadEvtTimerJobsForSuspand查询出job数量:%s", timerJobs.size()));
        return timerJobs;
    }

    /**
     * Splits count into passes of everytimecount ids: count 1000 with the default 50000 gives 0 +
     * 1 = 1 pass of 1000; count 120000 with everytimecount 50000 gives 2 + 1 = 3 passes of up to
     * 50000 each. The loop stops early once a pass returns 1.
     */
    private void deleteJobLoop(String type) {
        int everytimeCount = this.param.get("everytimecount") == null ? 50000 : Integer.parseInt((String)this.param.get("everytimecount"));
        int times = this.count / everytimeCount + (this.count % everytimeCount == 0 ? 0 : 1);

        for(int i = 0; i < times; ++i) {
            int j = this.deleteEventClosedJob(everytimeCount < this.count ? everytimeCount : this.count, type);
            if (j == 1) {
                log.debug(String.format("第%1$s批%2$s删除结束。", i + 1, type));
                break;
            }
        }

    }

    // 返回0表示本批已删满，可能还有剩余；返回1表示已删完或参数不正确
    private int deleteEventClosedJob(Integer maxcount, String type) {
        // Without both bounds in order it deletes nothing and returns 1, so deleteJobLoop stops
        // after the first pass.
        if (this.dateDown != null && this.dateDown.compareTo(this.dateUp) <= 0) {
            QFilter filter = new QFilter("executionId", "=", this.subscriptionId);
            String lockTag;
            // Timer jobs are filtered by lock owner and duedate, dead-letter jobs by createDate;
            // both windows include their bounds.
            if ("evt_timerjob".equals(type)) {
                lockTag = WfConfigurationUtil.getLockTag();
                if (WfUtils.isNotEmpty(lockTag)) {
                    filter.and("lockOwnerId", "=", lockTag);
                } else {
                    filter.and("lockOwnerId", "=", " ");
                }

                filter.and("duedate", "<=", this.dateUp);
                filter.and("duedate", ">=", this.dateDown);
            }

            if ("evt_deadletterjob".equals(type)) {
                filter.and("createDate", "<=", this.dateUp);
                filter.and("createDate", ">=", this.dateDown);
            }

            // Reads at most maxcount ids, highest id first.
            DataSet dataSet = QueryServiceHelper.queryDataSet("MoveEvtJobToDeadLetterJobBySubscriptionCmd", type, "id", new QFilter[]{filter}, "id desc", maxcount);
            Throwable e = null;

            try {
                int i = 0;
                List<Object> idList = new ArrayList<>(16);
                Long id = null;

                while(dataSet != null && dataSet.hasNext()) {
                    ++i;
                    Row row = dataSet.next();
                    id = Long.valueOf(row.getString("id"));
                    idList.add(id);
                    // Ids are flushed every 2000 rows and the remainder after the loop, so 4500
                    // rows give deletes of 2000, 2000 and 500.
                    if (i % 2000 == 0) {
                        this.deleteEventClosedExecute(idList, type);
                        idList.clear();
                    }
                }

                if (i % 2000 > 0) {
                    this.deleteEventClosedExecute(idList, type);
                }

                // A full page (i equal to maxcount) returns 0 so deleteJobLoop tries another pass;
                // a short page means the window is exhausted and returns 1.
                if (i >= maxcount) {
                    return 0;
                }
                return 1;
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (dataSet != null) {
                    if (e != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable closeError) {
                            e.addSuppressed(closeError);
                        }
                    } else {
                        dataSet.close();
                    }
                }

            }
        } else {
            log.debug("请规定正确的时间下限和时间上限");
            return 1;
        }
    }

    /**
     * Deletes one group of ids in a new transaction through WfDBUtils.executeBatchDeleteByIn with
     * 500 as its size argument; dead-letter ids are removed from T_EVT_DEADLETTERJOB and then from
     * T_EVT_DEADLETTERJOB_L.
     */
    private void deleteEventClosedExecute(List<Object> idList, String type) {
        if (idList != null && !idList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            TXHandle handle = TX.requiresNew();

            try {
                sb.append(String.format("Scheduling Task AcquireEvtSuspendJobsTask Delete %s to start execution:", type));
                String sql;
                if ("evt_deadletterjob".equals(type)) {
                    sql = "DELETE FROM T_EVT_DEADLETTERJOB WHERE FID in ( ? );";
                    WfDBUtils.executeBatchDeleteByIn(sql, idList, 500, true);
                    sb.append("Delete table EVT_DEADLETTERJOB event records...");
                    sql = "DELETE FROM T_EVT_DEADLETTERJOB_L WHERE FID in ( ? );";
                    WfDBUtils.executeBatchDeleteByIn(sql, idList, 500, true);
                    sb.append("Delete table EVT_DEADLETTERJOB_L event records...");
                }

                if ("evt_timerjob".equals(type)) {
                    sql = "DELETE FROM T_EVT_TIMERJOB WHERE FID in ( ? ) ;";
                    WfDBUtils.executeBatchDeleteByIn(sql, idList, 500, true);
                    sb.append("Picking up records of EVT_TIMERJOB events...");
                }
            } catch (Exception e) {
                // On failure this group's transaction is rolled back and the error logged but not
                // rethrown, so the caller goes on with the next group.
                handle.markRollback();
                if ("evt_deadletterjob".equals(type)) {
                    log.error(String.format("删除已结束事件EVT_DEADLETTERJOB出错！ %s", WfUtils.getExceptionStacktrace(e)));
                }

                if ("evt_timerjob".equals(type)) {
                    log.error(String.format("捡漏删除T_EVT_TIMERJOB出错！ %s", WfUtils.getExceptionStacktrace(e)));
                }

                return;
            } finally {
                // The progress text records only the steps reached before any failure, and the
                // handle is closed on both paths.
                log.debug(sb.toString());
                handle.close();
            }

        }
    }
}
