/*
 * Callback pair that receives the ProcessEngine once it is built and again when it is closed.
 */
package kd.bos.workflow.engine;

/**
 * 构建流程引擎生命周期监听器
 * 
 */
public interface ProcessEngineLifecycleListener {

	void onProcessEngineBuilt(ProcessEngine processEngine);

	void onProcessEngineClosed(ProcessEngine processEngine);

}
