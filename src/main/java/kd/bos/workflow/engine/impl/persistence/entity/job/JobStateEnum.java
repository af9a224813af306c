/*
 * Lists the job lifecycle states. Each pairs the code stored in the state column with a localized
 * label. getName and of map a stored code back to a label or a constant.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import kd.bos.workflow.engine.MultiLangEnumBridge;

public enum JobStateEnum {

	CREATED("created", new MultiLangEnumBridge("已创建", "JobStateEnum_1", "bos-wf-engine")),
	/**
	 * The stored code is "received", not the constant's name. The SQL guards in
	 * JobEntityManagerImpl match on these literal codes.
	 */
	PREEXECUTING("received", new MultiLangEnumBridge("已经接收准备处理", "JobStateEnum_2", "bos-wf-engine")),
	EXECUTING("executing", new MultiLangEnumBridge("正在处理", "JobStateEnum_3", "bos-wf-engine")),
	COMPLETED("completed", new MultiLangEnumBridge("已完成", "JobStateEnum_4", "bos-wf-engine")),
	ERRORED("errored", new MultiLangEnumBridge("出现异常", "JobStateEnum_5", "bos-wf-engine")),
	UNKNOWN("unknow",new MultiLangEnumBridge("未知状态", "JobStateEnum_6", "bos-wf-engine"));
	
	private String number;
	private MultiLangEnumBridge bridge = null;

	JobStateEnum(final String number, final MultiLangEnumBridge bridge) {
		this.number = number;
		this.bridge = bridge;
	}

	public String getNumber() {
		return this.number;
	}

	/**
	 * Scans all constants in order. A null or unmatched code gives null instead of a label.
	 */
	public static String getName(final String number) {
		if (number == null) {
			return null;
		}
		for (final JobStateEnum jobState : JobStateEnum.values()) {
			if (number.equals(jobState.getNumber())) {
				return jobState.getName();
			}
		}
		return null;
	}
	
	public String getName() {
		return this.bridge.loadKDString();
	}
	
	/**
	 * A null code throws NullPointerException, as any string switch does. Every unmatched code,
	 * including "unknow" itself, maps to UNKNOWN.
	 */
	public static JobStateEnum of(String code) {
		switch (code) {
        case "created":
            return JobStateEnum.CREATED;
        case "received":
        	return JobStateEnum.PREEXECUTING;
        case "executing":
        	return JobStateEnum.EXECUTING;
        case "completed":
        	return JobStateEnum.COMPLETED;
        case "errored":
        	return JobStateEnum.ERRORED;
        default:
            return JobStateEnum.UNKNOWN;
        }
	}
	
	

}
