package kd.bos.workflow.engine.timing;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 定时开始流程
 * 
 */
public interface IProcessStarter {

    /**
     * 启动流程
     * 
     * @param commandContext
     * @param param
     *            流程定时启动的流程定义信息
     */
    void startProcess(CommandContext commandContext, TimingStartProcessParam param);

}
