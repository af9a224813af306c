package kd.bos.workflow.engine.cfg;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;

/**
 * 配置器
 */
public interface ProcessEngineConfigurator {

    /**
     * 初始化之前
     * @param processEngineConfiguration ProcessEngineConfigurationImpl
     */
    void beforeInit(ProcessEngineConfigurationImpl processEngineConfiguration);

    /**
     * 配置
     * @param processEngineConfiguration ProcessEngineConfigurationImpl
     */
    void configure(ProcessEngineConfigurationImpl processEngineConfiguration);

    /**
     * 顺序
     * @return int
     */
    int getPriority();
}
