/*
 * Joint-audit result exception built from a message. It sets the engine type, which is already the
 * parent's default.
 */
package kd.bos.workflow.exception;

public class WFJointAuditResultException extends WFEngineException {

	private static final long serialVersionUID = -5584447996438560432L;

	public WFJointAuditResultException(String message) {
		super(message);
		type = WFEngineException.EXCEPTION_TYPE_ENGINE;
	}
}
