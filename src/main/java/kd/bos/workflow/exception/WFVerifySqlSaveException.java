/*
 * Conditional-update failure that uses a literal verifySqlSave type, which is not among the parent
 * constants. Its localized solution says the update may have been hit by concurrency, and the
 * parent's retry rule applies.
 */
package kd.bos.workflow.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class WFVerifySqlSaveException extends WFEngineException {

	private static final long serialVersionUID = 1L;

	public WFVerifySqlSaveException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(cause, errorCode, args);
		type = "verifySqlSave";
		solution = ResManager.loadKDString("条件更新失败，可能是并发影响。","WFVerifySqlSaveException_1", "bos-wf-engine");
	}

}
