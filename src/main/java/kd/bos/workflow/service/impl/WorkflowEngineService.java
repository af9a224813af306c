/*
 * Starts and stops the workflow process engine as a lifecycle service and records its progress in
 * a WorkflowEngineStatus field. start() initialises the engines only when the configuration allows
 * it, and stop() destroys them. Any failure sets the status to ERRORED and is rethrown as a
 * KDException.
 */
package kd.bos.workflow.service.impl;

import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.exception.WFErrorCode;

/*** 工作流引擎加载*/
public class WorkflowEngineService implements Service {
	/** 工作流引擎的启动来源 */
	public static final String STARTSOURCE = "workflowStartSource";
	/** 工作流引擎启动来源：生命周期 */
	public static final String SOURCE_LIFECYCLE = "LifeCycle";
	
	private static Log logger = LogFactory.getLog(WorkflowEngineService.class);
	private WorkflowEngineStatus status = WorkflowEngineStatus.STOPPED;
	private static final String ENGINENAME = "WorkflowEngineService";

	@Override
	public String getName() {
		return ENGINENAME;
	}

	@Override
	public void start() {
		try {
			// When the configuration does not allow running, the status keeps its previous value
			// (STOPPED at first), so isStarted() stays false.
			boolean canRun = WfConfigurationUtil.canRunWorkflow();
			if (canRun) {
				logger.debug(getName() + " is prepared for start!");
				status= WorkflowEngineStatus.STARTING;
				// 设置工作流引擎的启动来源：生命周期
				ThreadTruck.put(STARTSOURCE, SOURCE_LIFECYCLE);
				ProcessEngines.init();
				status= WorkflowEngineStatus.STARTED;
				logger.debug(getName() + " is ready for serve!");
			} else {
				logger.debug(getName() + " is set to false!");
			}
		} catch (Exception e) {
			// The status ends as ERRORED whichever step threw, and the finally block still removes
			// the start source from ThreadTruck.
			status= WorkflowEngineStatus.ERRORED;
			throw new KDException(e, WFErrorCode.engineStartErrored(), e.getMessage());
		} finally {
			// 移除启动来源
			ThreadTruck.remove(STARTSOURCE);
		}
	}

	@Override
	public void stop() {
		try {
			logger.debug(getName() + " is prepared for stop!");
			status= WorkflowEngineStatus.STOPPING;
			ProcessEngines.destroy();
			status= WorkflowEngineStatus.STOPPED;
		} catch (Exception e) {
			status= WorkflowEngineStatus.ERRORED;
			throw new KDException(e, WFErrorCode.engineStopErrord(), e.getMessage());
		}
	}
	
	/**
	 * Returns true only after a start whose init completed; a STARTING, ERRORED or skipped start
	 * all return false.
	 */
	public boolean isStarted(){
		return WorkflowEngineStatus.STARTED==status;
	}
}
