/*
 * Enumerates the delegation scopes (by process, by bill, all tasks). Each is keyed by a string
 * number "1" to "3" and carries a multilingual label that is loaded when getName is called. Static
 * lookups map a number back to its label or to the constant itself, and return null when nothing
 * matches.
 */
package kd.bos.workflow.engine.task.delegatesetting;

import kd.bos.workflow.engine.MultiLangEnumBridge;
import kd.bos.workflow.engine.WfUtils;

/**
 * @Description 委托范围
 *
 */
public enum DelegateScopeEnum {

    PROCESS("1", new MultiLangEnumBridge("按流程委托", "DelegateScopeEnum_0", "bos-wf-engine")),

	ENTRABILL("2", new MultiLangEnumBridge("按单据委托", "DelegateScopeEnum_1", "bos-wf-engine")),

	ALLTASK("3", new MultiLangEnumBridge("全部任务委托", "DelegateScopeEnum_2", "bos-wf-engine"));

	private String number;

	private MultiLangEnumBridge bridge = null;

    private DelegateScopeEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
		this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Scans the constants for an equal number and returns its localized label, e.g. "2" gives the
     * by-bill label. Null or an unknown number returns null.
     */
    public static String getName(String number) {
		if (number == null) {
			return null;
		}
        for (DelegateScopeEnum delegateScope : DelegateScopeEnum.values()) {
            if (number.equals(delegateScope.getNumber())) {
                return delegateScope.getName();
            }
        }
        return null;
    }

    public String getName() {
		return bridge.loadKDString();
    }

	/**
	 * 根据number获取委托范围
	 */
	public static DelegateScopeEnum getDelegateScope(String number) {
		// Input that WfUtils.isEmpty reports as empty returns null without scanning the constants.
		if (WfUtils.isEmpty(number)) {
			return null;
		}
		for (DelegateScopeEnum delegateScope : DelegateScopeEnum.values()) {
			if (number.equals(delegateScope.getNumber())) {
				return delegateScope;
			}
		}
		return null;
	}
}
