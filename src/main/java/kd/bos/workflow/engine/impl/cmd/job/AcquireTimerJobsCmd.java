/*
 * Fetches one batch of timer jobs due for execution, with the batch size taken from the async
 * executor's per-acquisition maximum.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.List;

import kd.bos.workflow.engine.impl.Page;
import kd.bos.workflow.engine.impl.asyncexecutor.AsyncExecutor;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;

/**
 * 批量获取计时器任务
 */
public class AcquireTimerJobsCmd implements Command<List<TimerJobEntity>> {

    private final AsyncExecutor asyncExecutor;

    /**
     * @param asyncExecutor
     *            异步执行器
     */
    public AcquireTimerJobsCmd(AsyncExecutor asyncExecutor) {
        this.asyncExecutor = asyncExecutor;
    }

    @Override
    public List<TimerJobEntity> execute(CommandContext commandContext) {
        // The page starts at 0 and holds at most getMaxAsyncJobsDuePerAcquisition entries, so a
        // maximum of 10 yields no more than ten jobs per call.
        return commandContext.getTimerJobEntityManager()
                .findTimerJobsToExecute(new Page(0, asyncExecutor.getMaxAsyncJobsDuePerAcquisition()));
    }

    /**
     * 分表搜索任务字段
     * 
     * @return 字段列表
     */
    public String getSelectFields() {
        // Returns a fixed comma-separated column list with no spaces, so any renamed or added
        // column has to be edited here by hand.
        return "id,jobType,lockExpirationTime,exclusive,lockOwnerId,executionid,processinstanceid,processdefinitionid,"
                + "retries,entityNumber,businessKey,operation,exceptionmessage,duedate,"
                + "repeat,jobhandlertype,jobhandlerconfiguration,createdate,modifydate,elementid,srcjobid,rootTraceNo";
    }
}
