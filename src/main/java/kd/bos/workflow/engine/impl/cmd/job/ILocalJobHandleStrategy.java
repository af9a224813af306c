package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * 本地作业处理策略接口
 *
 */
public interface ILocalJobHandleStrategy extends JobHandleStrategy{

    /**
     * 保存异步消息到本地库
     *
     * @param job
     */
    void insertJobToLocal(ExecuteJob job);

    /**
     * 判断路由是否为本地库
     * @param routeKey
     * @return
     */
    boolean isLocalJob(String routeKey);

    /**
     * 判断是否存在该作业的死信记录
     *
     * @param jobId
     * @return
     */
    boolean exsitDeadLetterJob(Long jobId);
}
