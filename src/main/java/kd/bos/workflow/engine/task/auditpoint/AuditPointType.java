/*
 * Each audit point kind pairs a stored code with a localized display name, and getName(String)
 * resolves a stored code to that name.
 */
package kd.bos.workflow.engine.task.auditpoint;

import kd.bos.workflow.engine.MultiLangEnumBridge;

public enum AuditPointType {
	TEXTREMINDER("textreminder",new MultiLangEnumBridge("文字提示","AuditPointType_1","bos-wf-engine")),
	AUTOMATICCHECKS("automaticchecks", new MultiLangEnumBridge("自动检查项","AuditPointType_2","bos-wf-engine")),
	MANUALCHECKS("manualchecks", new MultiLangEnumBridge("手动检查项","AuditPointType_3","bos-wf-engine"));

	private String number;
	private MultiLangEnumBridge bridge = null;

	private AuditPointType(String number, MultiLangEnumBridge bridge) {
		this.number = number;
		this.bridge = bridge;
	}

	public String getNumber() {
		return this.number;
	}

	/**
	 * Compares against each constant's code, case-sensitively; a null or unmatched code yields
	 * null, so callers must handle a missing name.
	 */
	public static String getName(String number) {

		if (number == null) {
			return null;
		}
		for (AuditPointType auditPoint : AuditPointType.values()) {
			if (number.equals(auditPoint.getNumber())) {
				return auditPoint.getName();
			}
		}
		return null;
	}

	public String getName() {
		return bridge.loadKDString();
	}
}
