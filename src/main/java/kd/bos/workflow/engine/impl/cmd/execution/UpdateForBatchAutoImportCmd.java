/*
 * Spreads records created by batch auto-import evenly over a time window and rotates them through
 * a fixed set of users, rewriting those values in workflow and message tables. execute calls
 * batchUpdateData, which loads up to userAmount user keys once. The same list then drives three
 * passes in order: workflow instance tables, historical messages, then current messages. Each pass
 * gives record i the time start + i * ((end - start) / count) and the user userList[i % size]. It
 * queues one parameter row per target table and flushes every BATCH_COUNT records, plus the last
 * partial batch, under a transaction. A pass that finds no records returns without writing.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 批量自动导入的数据，按给定的时间区间和用户重新分配工作流及消息相关表的时间和用户
 */
public class UpdateForBatchAutoImportCmd implements Command<Void> {

    /**
     * Inclusive lower bound of the window; every pass restarts its clock here, so the three passes
     * overlap in time rather than following each other.
     */
    private Date start;
    private Date end;
    /**
     * Number of user keys requested in batchUpdateData; the actual list may be shorter, and its
     * size is what the modulo rotation uses.
     */
    private int userAmount;
    private Log log = LogFactory.getLog(getClass());
    /**
     * Records per flush; also passed to WfUtils.executeBatch as its batch size, and used as the
     * initial capacity of every parameter list.
     */
    private static final int BATCH_COUNT = 100;

    public UpdateForBatchAutoImportCmd(Date start, Date end, int userAmount) {
        this.start = start;
        this.end = end;
        this.userAmount = userAmount;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        // Uses the values captured by the constructor; the result is null because the command is
        // typed Void.
        batchUpdateData(start, end, userAmount);
        return null;
    }

    public void batchUpdateData(Date start, Date end, int userAmount) {

        // No filter and no ordering are given, so which users come back is left to the query;
        // userAmount is passed as the number of keys wanted. If the list is empty, the i %
        // userList.size() in each pass that has records throws ArithmeticException.
        List<Object> userList = QueryServiceHelper.queryPrimaryKeys("bos_user", null, null, userAmount);

        update4Wf(start, end, userList);

        update4HiMsg(start, end, userList);

        update4Msg(start, end, userList);
    }

    private void update4Wf(Date start, Date end, List<Object> userList) {
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        // Selects historic process instances whose bill number starts with auto_import; the
        // instance's business key and process instance id then address rows in the other tables.
        QFilter[] filters = new QFilter[]{new QFilter("billno", "like","auto_import%")};
        List<HistoricProcessInstanceEntity> hisProcessEntities = service.getRepositoryService().findEntitiesByFilters("wf_hiprocinst", filters);

        if (WfUtils.isEmptyForCollection(hisProcessEntities)) {
            return;
        }
        int wfdataqty = hisProcessEntities.size();
        // 所有数据的间隔时间，只需要给开始时间和结束时间，后面的记录的时间都按照平均时间递增即可
        long duration = end.getTime() - start.getTime();
        // Integer division drops the remainder, so the last record falls short of end. For
        // example, a window of 1000 ms with 3 instances gives 333 ms steps at offsets 0, 333 and
        // 666. If end precedes start, the interval is negative and times run backwards.
        long wfInterval = duration / wfdataqty;
        long time = start.getTime();
        // 工作流相关的操作表
        String taskSql = "UPDATE t_wf_task SET FSTARTERID = ?, FSENDERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> taskParams = new ArrayList<>(BATCH_COUNT);

        String executionSql = "UPDATE t_wf_execution SET FSTARTUSERID = ?, FCREATORID = ?, FMODIFIERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> executionParams = new ArrayList<>(BATCH_COUNT);

        String hiprocinstSql = "UPDATE t_wf_hiprocinst SET FSTARTUSERID = ?, FCREATORID = ?, FMODIFIERID = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> hiprocinstParams = new ArrayList<>(BATCH_COUNT);

        String hicommentSql = "UPDATE t_wf_hicomment SET FTIME = ?, FUSERID = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> hicommentParams = new ArrayList<>(BATCH_COUNT);

        String participantSql = "UPDATE t_wf_participant SET FUSERID = ?, FCREATEDATE = ? WHERE FPROCINSTID = ?;";
        List<Object[]> participantParams = new ArrayList<>(BATCH_COUNT);

        String hitaskInstSql = "UPDATE t_wf_hitaskinst SET FASSIGNEE = ?, FSTARTERID = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> hitaskinstParams = new ArrayList<>(BATCH_COUNT);

        String hiparticipantSql = "UPDATE t_wf_hiparticipant SET FUSERID = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FPROCINSTID = ?;";
        List<Object[]> hiparticipantParams = new ArrayList<>(BATCH_COUNT);

        String hiactinstSql = "UPDATE t_wf_hiactinst SET FASSIGNEE = ?, FCREATEDATE = ?, FENDTIME = ? WHERE FPROCINSTID = ?;";
        List<Object[]> hiactinstParams = new ArrayList<>(BATCH_COUNT);

        String evtlogSql = "UPDATE t_wf_evtlog SET FUSERID = ?, FTIMESTAMP = ?, FCREATEDATE = ? WHERE FBUSINESSKEY = ?;";
        List<Object[]> evtlogParams = new ArrayList<>(BATCH_COUNT);

        log.debug("开始更新工作流相关表");
        StringBuilder logSb = new StringBuilder();
        for (int i = 0; i < wfdataqty; i++) {
            // Both keys come from the same entity, so the nine updates for one index all describe
            // the same process instance.
            String businessKey = hisProcessEntities.get(i).getBusinessKey();
            long procinstid = hisProcessEntities.get(i).getProcessInstanceId();
            // 每条数据的时间按照平均时间递增，最前面的数据为开始时间
            Date newDate = new Date(time);
            time += wfInterval;
            // 给每个数据取用户，按照小于用户数量取用户，用户不够的话，就排在后面的单据的第一个位置
            long user = (long) userList.get(i % userList.size());

            // Parameter order in each array must match the ? order of its SQL string; here the
            // starter and the sender both get the same user.
            taskParams.add(new Object[]{user, user, newDate, businessKey});

            executionParams.add(new Object[]{user, user, user, newDate, businessKey});

            hiprocinstParams.add(new Object[]{user, user, user, newDate, businessKey});

            hicommentParams.add(new Object[]{newDate, user, businessKey});

            participantParams.add(new Object[]{user, newDate, procinstid});

            // Creation and end time are set to the same instant, as are the two times in the
            // historic participant, historic activity and event log rows below.
            hitaskinstParams.add(new Object[]{user, user, newDate, newDate, businessKey});

            hiparticipantParams.add(new Object[]{user, newDate, newDate, procinstid});

            hiactinstParams.add(new Object[]{user, newDate, newDate, procinstid});

            evtlogParams.add(new Object[]{user, newDate, newDate, businessKey});
            // Flushes after every full batch and once more at the end. For example, 250 instances
            // flush at i = 99, 199 and 249, sending 100, 100 and 50 rows per table.
            if (i == wfdataqty - 1 || (i + 1) % BATCH_COUNT == 0) {
                // The nine statements for one batch run inside a single TX.required handle that is
                // closed when the block exits. Because of that, an exception from any executeBatch
                // leaves the loop before the lists are cleared.
                try (TXHandle h = TX.required()) {
                    // Progress is logged with the count of records processed so far, (i + 1), not
                    // the batch number.
                    log.debug(WFMultiLangConstants.getUpdating() + "(" + (i + 1) + ")");
                    int taskSucc = WfUtils.executeBatch(taskSql, taskParams, BATCH_COUNT);
                    logSb.append("T_WF_TASK update success ").append(taskSucc).append(",");
                    int executeSucc = WfUtils.executeBatch(executionSql, executionParams, BATCH_COUNT);
                    logSb.append("T_WF_EXECUTION update success ").append(executeSucc).append(",");
                    int hiprocinstSucc = WfUtils.executeBatch(hiprocinstSql, hiprocinstParams, BATCH_COUNT);
                    logSb.append("T_WF_HIPROCINST update success ").append(hiprocinstSucc).append(",");
                    int hicommentSucc = WfUtils.executeBatch(hicommentSql, hicommentParams, BATCH_COUNT);
                    logSb.append("T_WF_HICOMMENT update success ").append(hicommentSucc).append(",");
                    int participantSucc = WfUtils.executeBatch(participantSql, participantParams, BATCH_COUNT);
                    logSb.append("T_WF_PARTICIPANT update success ").append(participantSucc).append(",");
                    int hitaskinstSucc = WfUtils.executeBatch(hitaskInstSql, hitaskinstParams, BATCH_COUNT);
                    logSb.append("T_WF_HITASKINST update success ").append(hitaskinstSucc).append(",");
                    int hiparticipantSucc = WfUtils.executeBatch(hiparticipantSql, hiparticipantParams, BATCH_COUNT);
                    logSb.append("T_WF_HIPARTICIPANT update success ").append(hiparticipantSucc).append(",");
                    int hiactinstSucc = WfUtils.executeBatch(hiactinstSql, hiactinstParams, BATCH_COUNT);
                    logSb.append("T_WF_HIACTINST update success ").append(hiactinstSucc).append(",");
                    int evtlogSucc = WfUtils.executeBatch(evtlogSql, evtlogParams, BATCH_COUNT);
                    logSb.append("T_WF_EVTLOG update success ").append(evtlogSucc).append(",");
                    logSb.append("update finished(").append(i + 1).append(")");
                }
                // logSb is created once before the loop and never reset, so each logged string
                // repeats the counts of all earlier batches.
                log.debug(logSb.toString());
                //清空参数
                taskParams.clear();
                // Clearing after the flush keeps each batch to at most BATCH_COUNT rows and stops
                // earlier rows from being resent.
                executionParams.clear();
                hiprocinstParams.clear();
                hicommentParams.clear();
                participantParams.clear();
                hitaskinstParams.clear();
                hiparticipantParams.clear();
                hiactinstParams.clear();
                evtlogParams.clear();
            }
        }
        log.debug("工作流相关表更新完成");
    }

    private void update4HiMsg(Date start, Date end, List<Object> userList) {
        // Matches historical messages whose content equals auto_import exactly, unlike the prefix
        // match used for bill numbers, and loads only the id field.
        QFilter[] filter4Content = new QFilter[]{new QFilter("content", "=", "auto_import")};
        DynamicObject[] himessageDynamicObjects = BusinessDataServiceHelper.load("wf_msg_himessage",
                "id", filter4Content);

        if (WfUtils.isEmptyForArrays(himessageDynamicObjects)) {
            return;
        }

        int hiMsgQty = himessageDynamicObjects.length;

        String himessageSql = "UPDATE t_wf_himessage SET FSENDTIME = ?, FCREATEDATE = ? WHERE FID = ?;";
        List<Object[]> himessageParams = new ArrayList<>(BATCH_COUNT);

        // Receiver rows are matched by message id, so every receiver row of one message gets the
        // same user.
        String himsgreceiverSql = "UPDATE t_wf_himsgreceiver SET FRECEIVERID = ? WHERE FMESSAGEID = ?;";
        List<Object[]> himsgreceiverParams = new ArrayList<>(BATCH_COUNT);

        long duration = end.getTime() - start.getTime();
        // Computed only from this pass's own count, so historical messages are spaced
        // independently of the workflow instances; the same truncation and negative-window
        // behaviour applies.
        long himsgInterval = duration / hiMsgQty;
        long time = start.getTime();

        log.debug("开始更新历史消息相关表");

        for (int i = 0; i < hiMsgQty; i++) {
            Date newDate = new Date(time);
            time += himsgInterval;

            long user = (long) userList.get(i % userList.size());
            // The loaded id is cast to Long and written both as the message FID and as the
            // receiver FMESSAGEID.
            Long pk = ((Long) himessageDynamicObjects[i].get("id"));
            himessageParams.add(new Object[]{newDate, newDate, pk});

            himsgreceiverParams.add(new Object[]{user, pk});
            // Same flush rule as the workflow pass: every BATCH_COUNT messages and once at the
            // final index.
            if (i == hiMsgQty - 1 || (i + 1) % BATCH_COUNT == 0) {
                // Message and receiver updates for a batch share one transaction handle, and each
                // success count is logged right after its statement.
                try (TXHandle h = TX.required()) {
                    log.debug(WFMultiLangConstants.getUpdating() + "(" + (i + 1) + ")");
                    int himessageSucc = WfUtils.executeBatch(himessageSql, himessageParams, BATCH_COUNT);
                    log.debug("T_WF_HIMESSAGE更新成功：" + himessageSucc);
                    int himsgreceiverSucc = WfUtils.executeBatch(himsgreceiverSql, himsgreceiverParams, BATCH_COUNT);
                    log.debug("T_WF_HIMSGRECEIVER更新成功：" + himsgreceiverSucc);
                }
                // 成功一批，清空旧参数
                himessageParams.clear();
                himsgreceiverParams.clear();
            }
        }
        log.debug("历史消息相关表更新完成");
    }

    /**
     * Repeats the historical message pass against the current message and receiver tables, with
     * its own count and interval.
     */
    private void update4Msg(Date start, Date end, List<Object> userList) {
        QFilter[] filter4Content = new QFilter[]{new QFilter("content", "=", "auto_import")};
        DynamicObject[] messageDynamicObjects = BusinessDataServiceHelper.load("wf_msg_message",
                "id", filter4Content);

        if (WfUtils.isEmptyForArrays(messageDynamicObjects)) {
            return;
        }

        int msgQty = messageDynamicObjects.length;

        String messageSql = "UPDATE t_wf_message SET FSENDTIME = ?, FCREATEDATE = ? WHERE FID = ?;";
        List<Object[]> messageParams = new ArrayList<>(BATCH_COUNT);

        String msgreceiverSql = "UPDATE t_wf_msgreceiver SET FRECEIVERID = ? WHERE FMESSAGEID = ?;";
        List<Object[]> msgreceiverParams = new ArrayList<>(BATCH_COUNT);

        long duration = end.getTime() - start.getTime();
        long time = start.getTime();
        // Same scheme as the other passes. For example, 4 messages over 1000 ms get 250 ms steps
        // at offsets 0, 250, 500 and 750.
        long msgInterval = duration / msgQty;

        log.debug("开始更新消息相关表");

        for (int i = 0; i < msgQty; i++) {
            Date newDate = new Date(time);
            time += msgInterval;

            // Rotation starts from the first user again, so message i and workflow instance i
            // receive the same user whenever both lists are non-empty.
            long user = (long) userList.get(i % userList.size());
            Long pk = (Long) messageDynamicObjects[i].get("id");
            messageParams.add(new Object[]{newDate, newDate, pk});

            msgreceiverParams.add(new Object[]{user, pk});
            if (i == msgQty - 1 || (i + 1) % BATCH_COUNT == 0) {
                try (TXHandle h = TX.required()) {
                    log.debug(WFMultiLangConstants.getUpdating() + "(" + (i + 1) + ")");
                    int messageSucc = WfUtils.executeBatch(messageSql, messageParams, BATCH_COUNT);
                    log.debug("T_WF_MESSAGE更新成功：" + messageSucc);
                    int msgreceiverSucc = WfUtils.executeBatch(msgreceiverSql, msgreceiverParams, BATCH_COUNT);
                    log.debug("T_WF_MSGRECEIVER更新成功：" + msgreceiverSucc);
                }
                // 成功一批之后，清空参数
                messageParams.clear();
                msgreceiverParams.clear();
            }
        }
        log.debug("消息相关表更新完成");
    }

    /**
     * Formats a Date as year-month-day hour:minute:second in the JVM default time zone. It builds
     * a new SimpleDateFormat on every call, so no formatter is shared between calls.
     */
    private String getFormatDate(Date date) {
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

}
