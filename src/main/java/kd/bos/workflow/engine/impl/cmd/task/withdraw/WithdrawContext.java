/*
 * Mutable holder for the state of one withdrawal, filled in by a withdraw command and passed to
 * each lifecycle listener through its dispatcher. The scene constants record what started the
 * withdrawal, and the type constants record how it ends. UnsubmitBillDealProcessCmd sets the bill
 * scene and copies the withdraw type from its parameters without checking it, so that field can
 * hold any string, or null.
 */
package kd.bos.workflow.engine.impl.cmd.task.withdraw;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class WithdrawContext {
	
	public static final String SCENE_BILL = "billUnsubmit";
	public static final String SCENE_EXECUTION = "executionWithdraw";
	public static final String SCENE_HITASK = "hiTaskWithdraw";
	
	public static final String TYPE_DELETEPROCESS = "deleteProcess";
	public static final String TYPE_BACKPRENODE = "backPreNode";
	public static final String TYPE_ABANDONPROCESS = "abandonProcess";
	
	private String operationName = null;
	private String withdrawType = null;
	private String scene = null;
	/**
	 * Set for each process instance that is withdrawn; when a parent process is withdrawn after
	 * its child, this is overwritten with the parent.
	 */
	private ExecutionEntity procInst = null;
	private HistoricTaskInstanceEntity hiTask = null;
	private Long userId = null;
	/**
	 * Starts empty rather than null, so callers can append without a check; the setter can replace
	 * it, even with null.
	 */
	private StringBuilder operationLog = new StringBuilder();
	private Map<String, Object> customVars = null;
	/**
	 * Each context gets its own dispatcher, because getInstance builds a new one with fresh
	 * listeners on every call.
	 */
	private WithdrawEventDispatcher dispatcher = WithdrawEventDispatcher.getInstance(); 
	
	public String getOperationName() {
		return operationName;
	}
	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}
	public String getWithdrawType() {
		return withdrawType;
	}
	public void setWithdrawType(String withdrawType) {
		this.withdrawType = withdrawType;
	}
	public String getScene() {
		return scene;
	}
	public void setScene(String scene) {
		this.scene = scene;
	}
	public Map<String, Object> getCustomVars() {
		return customVars;
	}
	public void setCustomVars(Map<String, Object> customVars) {
		this.customVars = customVars;
	}
	public ExecutionEntity getProcInst() {
		return procInst;
	}
	public void setProcInst(ExecutionEntity procInst) {
		this.procInst = procInst;
	}
	public HistoricTaskInstanceEntity getHiTask() {
		return hiTask;
	}
	public void setHiTask(HistoricTaskInstanceEntity hiTask) {
		this.hiTask = hiTask;
	}
	public WithdrawEventDispatcher getDispatcher() {
		return dispatcher;
	}
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public StringBuilder getOperationLog() {
		return operationLog;
	}
	public void setOperationLog(StringBuilder operationLog) {
		this.operationLog = operationLog;
	}
	
}
