/*
 * Maps each audit point check outcome to a stored code and a localized display name, and the
 * static getName turns a stored code back into that name.
 */
package kd.bos.workflow.engine.task.auditpoint;

import kd.bos.workflow.engine.MultiLangEnumBridge;

public enum AuditPointCheckResult {
	APPROVE("approve", new MultiLangEnumBridge("通过","AuditPointCheckResult_1","bos-wf-engine")), 
	FAILED("failed", new MultiLangEnumBridge("不通过","AuditPointCheckResult_2","bos-wf-engine")),
	UNCONFIRMED("unconfirmed",new MultiLangEnumBridge("待确认","AuditPointCheckResult_3","bos-wf-engine"));

	private String number;
	private MultiLangEnumBridge bridge = null;

	private AuditPointCheckResult(String number, MultiLangEnumBridge bridge) {
		this.number = number;
		this.bridge = bridge;
	}

	public String getNumber() {
		return this.number;
	}

	/**
	 * Scans the three constants for an exact, case-sensitive match, so "Approve" matches nothing;
	 * a null or unknown code returns null instead of throwing.
	 */
	public static String getName(String number) {

		if (number == null) {
			return null;
		}
		for (AuditPointCheckResult checkResult : AuditPointCheckResult.values()) {
			if (number.equals(checkResult.getNumber())) {
				return checkResult.getName();
			}
		}
		return null;
	}

	public String getName() {
		return bridge.loadKDString();
	}
}
