/*
 * Defines the states a workflow process instance can be in, each pairing a string code with a
 * multi-language description bridge. Callers either look up a localized description by code
 * through the static getDescription, which scans every constant, or ask an instance predicate
 * methods that group the states into phases: address lookup, start, flow transfer, waiting,
 * suspended and finished.
 */
package kd.bos.workflow.service;

import kd.bos.workflow.engine.MultiLangEnumBridge;

//流程实例状态
public enum ProcessStatusEnum {
	
	/**
	 * Codes are strings from "1" up to "16" in declaration order, and the static lookup compares
	 * against them.
	 */
	NONE("1", new MultiLangEnumBridge("未知状态", "ProcessStatusEnum_16", "bos-wf-engine")), 

	//流程引擎工作流程中
	ADDRESSMSGWAITINGHANDING("2", new MultiLangEnumBridge("正在等待实例处理工作流寻址消息", "ProcessStatusEnum_1", "bos-wf-engine")),
	ADDRESSMSGRUNING("3", new MultiLangEnumBridge("正在查询匹配的流程", "ProcessStatusEnum_2", "bos-wf-engine")),
	ADDRESSMSGONTRYINGWHENERRORED("4", new MultiLangEnumBridge("查询匹配流程过程发生错误,正在重试", "ProcessStatusEnum_3", "bos-wf-engine")),
	ADDRESSMSGSUSPEND("5", new MultiLangEnumBridge("工作流查询匹配流程失败,已经挂起，等待人工处理", "ProcessStatusEnum_4", "bos-wf-engine")),
	STARTMSGWAITINGHANDING("6", new MultiLangEnumBridge("正在等待实例处理工作流启动消息", "ProcessStatusEnum_5", "bos-wf-engine")),
	STARTMSGRUNING("7", new MultiLangEnumBridge("正在启动新的流程实例", "ProcessStatusEnum_6", "bos-wf-engine")),
	STARTMSGONTRYINGWHENERRORED("8", new MultiLangEnumBridge("启动工作流过程发生错误,正在重试", "ProcessStatusEnum_7", "bos-wf-engine")),
	STARTMSGSUSPEND("9", new MultiLangEnumBridge("启动工作流过程发生错误,已经挂起，等待人工处理", "ProcessStatusEnum_8", "bos-wf-engine")),

	TRIGGERMSGWAITINGHANDING("10", new MultiLangEnumBridge("正在等待实例处理工作流流转消息。", "ProcessStatusEnum_9", "bos-wf-engine")),
	TRIGGERMSGRUNING("11", new MultiLangEnumBridge("流程正在流转中。", "ProcessStatusEnum_10", "bos-wf-engine")),
	PROCESSONTRYINGWHENERRORED("12", new MultiLangEnumBridge("流程执行过程发生错误，正在重试。", "ProcessStatusEnum_11", "bos-wf-engine")),
	PROCESSSUSPEND("13", new MultiLangEnumBridge("流程执行过程发生错误，已经挂起，等待人工处理。", "ProcessStatusEnum_12", "bos-wf-engine")),
	PROCESSWAIT("14", new MultiLangEnumBridge("流程等待触发中。", "ProcessStatusEnum_13", "bos-wf-engine")),
	PROCESSNORMALFINISHED("15", new MultiLangEnumBridge("正常流转完成", "ProcessStatusEnum_14", "bos-wf-engine")),
	PROCESSEXCEPTIONALFINISHED("16", new MultiLangEnumBridge("异常终止流程", "ProcessStatusEnum_15", "bos-wf-engine"));
    
    /**
     * Compared with String.equals in the static lookup, so callers must pass the exact text, e.g.
     * "15" and not "015".
     */
    private String code;

    private MultiLangEnumBridge bridge = null;

    private ProcessStatusEnum(String code, MultiLangEnumBridge bridge) {
    	this.code = code;
    	this.bridge=bridge;
    }
    
    public String getCode() {
    	return code;
    }
    
    
    /**
     * Linear scan over values(); a null code and a code no constant carries (e.g. "17") both yield
     * null, so callers can't tell the two cases apart.
     */
    public static String getDescription(String code) {
    	
    	if(code==null) {
    		return null;
    	}
    	
    	for(ProcessStatusEnum processStatus : ProcessStatusEnum.values()) {
    		if(code.equals(processStatus.getCode())) {
    			return processStatus.getDescription();
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Delegates to the bridge's loadKDString, so the text returned comes from that bridge rather
     * than from this enum.
     */
    public String getDescription() {
        return bridge.loadKDString();
    }
    
    /**
     * True for NONE and both finished states, so a normal end, an exceptional end or an unknown
     * state permits a new instance; every running, retrying, waiting or suspended state returns
     * false.
     */
    public boolean canNewProcessInstance() {
    	return (this==NONE || this == PROCESSEXCEPTIONALFINISHED || this == PROCESSNORMALFINISHED);
    }
    
    public boolean isWaiting() {
    	return (this==PROCESSWAIT);
    }
    
    /**
     * Only normal completion counts; PROCESSEXCEPTIONALFINISHED returns false here.
     */
    public boolean isFinished() {
    	return (this==PROCESSNORMALFINISHED);
    }
    
    /**
     * Groups waiting, running and retrying of the flow-transfer message; PROCESSSUSPEND is
     * reported separately by isFlowMsgSuspend.
     */
    public boolean isFowMsgRunning() {
    	return (this==TRIGGERMSGRUNING || this ==TRIGGERMSGWAITINGHANDING || this==PROCESSONTRYINGWHENERRORED);
    }
    
    public boolean isFlowMsgSuspend() {
    	return (this==PROCESSSUSPEND);
    }
    
    public boolean isStartingMsgSuspend() {
    	return this==STARTMSGSUSPEND;
    }
    
    public boolean isStartingMsgRunning() {
    	return (this==STARTMSGWAITINGHANDING || this ==STARTMSGRUNING || this==STARTMSGONTRYINGWHENERRORED);
    }
    
    public boolean isAddressMsgSuspend() {
    	return this==ADDRESSMSGSUSPEND;
    }
    
    public boolean isAddressMsgRunning() {
    	return (this==ADDRESSMSGONTRYINGWHENERRORED || this==ADDRESSMSGRUNING || this==ADDRESSMSGWAITINGHANDING);
    }
    
}
