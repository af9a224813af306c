/*
 * Copies a process template through SaveProcTemplateCmd, taking the source template id from the
 * new template's copy-from field.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 复制流程模板
 *
 */
public class CopyProcTemplateCmd extends SaveProcTemplateCmd {

	public CopyProcTemplateCmd(DynamicObject procTplDynObj) {
		super(procTplDynObj);
	}

	@Override
	protected Long getBeCopiedTemplateId() {
		return this.template.getCopyFromTplId();
	}

}
