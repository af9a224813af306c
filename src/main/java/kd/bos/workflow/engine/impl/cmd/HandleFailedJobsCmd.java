package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.HandleFailedJobResult;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.FailedJobEntityManager;
import kd.bos.workflow.engine.impl.util.ToDoJobUtil;

public class HandleFailedJobsCmd implements Command<HandleFailedJobResult> {

    private List<Long> jobIds;
    private Log log = LogFactory.getLog(this.getClass());
    public HandleFailedJobsCmd(List<Long> jobIds) {
        this.jobIds = jobIds;
    }

    @Override
    public HandleFailedJobResult execute(CommandContext commandContext) {
        HandleFailedJobResult ret = new HandleFailedJobResult();
        FailedJobEntityManager manager = commandContext.getFailedJobEntityManager();
        int successed = 0;//成功
        int failed = 0;//失败

        // Both lists are sized to the input. Ids with no failed-job record are skipped and counted
        // in neither list, so successed plus failed can be less than jobIds.size().
        ArrayList<String> failMsgList = new ArrayList<String>(jobIds.size());
        ArrayList<String> successMsgList = new ArrayList<String>(jobIds.size());

        FailedJobEntity failedJob = null;
        String reason = null;
        for(Long jobId : jobIds){
            failedJob = manager.findById(jobId);
            if(null==failedJob)continue;

            reason = handleFailedJob(commandContext, failedJob);

            if(reason == null){
                successed ++;
                // A success entry is just the id, while a failure entry is formatted as id:reason,
                // for example 7:timeout.
                successMsgList.add((jobId+""));
            }else{
                failed++;
                // The reason is overwritten on every failure, so only the last one is kept. For
                // example, if job 1 succeeds, job 2 fails with A and job 3 fails with B, the
                // result is failed=2 with reason B.
                ret.setReason(reason);
                failMsgList.add((jobId + ":" + reason));
            }
        }

        ret.setSuccessed(successed);
        ret.setFailed(failed);
        ret.setFailMsgList(failMsgList);
        ret.setSuccessMsgList(successMsgList);

        return ret;
    }

    /*
     * 返回：如果执行成功，则返回null，否则返回错误信息
     */
    private String handleFailedJob(CommandContext commandContext, FailedJobEntity failedJob){
        Long jobId = failedJob.getId();
        // Deletion comes after re-execution so that a job whose retry throws stays recorded as
        // failed and can be retried later.
        try {
            //1、重新执行job
            ToDoJobUtil.reExecuteFailedJob(commandContext, failedJob);

            //2.如果执行成功，则删除之
            commandContext.getFailedJobEntityManager().delete(jobId);

            return null;
        } catch (Exception e) {
            // The full stack trace is logged at info level, and only the exception message goes
            // back to the caller.
            log.info(String.format(WFMultiLangConstants.getDealTodoFail(), WfUtils.getExceptionStacktrace(e)));
            return e.getMessage();
        }

    }
}
