package kd.bos.workflow.devopos;

import kd.bos.workflow.engine.MultiLangEnumBridge;

/**
 * Why a bill entered no process: no process matched, several matched, or the addressing failed.
 */
public enum ProcessNotExistReasonEnum {

	NOT_FIND(new MultiLangEnumBridge("没有找到符合条件的流程。", "ProcessNotExistReasonEnum_1", "bos-wf-engine")),

	/** The description takes the conflicting processes as its argument. */
	CONFLICT(new MultiLangEnumBridge("有多个符合条件的流程：%s", "ProcessNotExistReasonEnum_2", "bos-wf-engine")),

	ERROR_ADDRESS(new MultiLangEnumBridge("流程寻址出错。", "ProcessNotExistReasonEnum_3", "bos-wf-engine"));

	private final MultiLangEnumBridge desc;

	ProcessNotExistReasonEnum(MultiLangEnumBridge desc) {
		this.desc = desc;
	}

	public MultiLangEnumBridge getDesc() {
		return desc;
	}

	/**
	 * The reason of that name, or null.
	 */
	public static ProcessNotExistReasonEnum getEnum(String name) {
		// Matches the constant name exactly, case included. Unlike valueOf, an unknown or null
		// name gives null instead of an exception.
		for (ProcessNotExistReasonEnum reason : values()) {
			if (reason.name().equals(name)) {
				return reason;
			}
		}
		return null;
	}
}
