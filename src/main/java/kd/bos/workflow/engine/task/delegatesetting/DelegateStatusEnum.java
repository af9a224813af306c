/*
 * Enumerates the two delegation statuses, disabled ("0") and enabled ("1"), each with a
 * multilingual label resolved when getName is called.
 */
package kd.bos.workflow.engine.task.delegatesetting;

import kd.bos.workflow.engine.MultiLangEnumBridge;

public enum DelegateStatusEnum {

    /**
     * 委托状态
     */
    DISABLE("0", new MultiLangEnumBridge("已禁用", "DelegateStatusEnum_0", "bos-wf-engine")),
    ENABLE("1", new MultiLangEnumBridge("已启用", "DelegateStatusEnum_1", "bos-wf-engine"));

	private String number;

	private MultiLangEnumBridge bridge = null;

    private DelegateStatusEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
		this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Scans the constants for a matching number and returns its localized label. Null input or an
     * unmatched number such as "2" returns null.
     */
    public static String getName(String number) {
		if (number == null) {
			return null;
		}
        for (DelegateStatusEnum delegateStatus : DelegateStatusEnum.values()) {
            if (number.equals(delegateStatus.getNumber())) {
                return delegateStatus.getName();
            }
        }
        return null;
    }

    public String getName() {
		return bridge.loadKDString();
    }
}
