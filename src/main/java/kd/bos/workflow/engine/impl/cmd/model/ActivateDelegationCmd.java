/*
 * Activates a delegation: the delegate setting is loaded by its id, its status is set to "1" and
 * it is saved back through the same manager. No check is made on the current status, so running it
 * on an already active setting just writes the same value again.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;

public class ActivateDelegationCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = -3080474420655118513L;

	private Long delegateId;

	public ActivateDelegationCmd(Long delegateId) {
		this.delegateId = delegateId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		DelegateSettingEntityManager delegateSettingEntityManager = commandContext.getDelegateSettingEntityManager();
		DelegateSettingEntity delegateSettingEntity = delegateSettingEntityManager.findById(delegateId);
		delegateSettingEntity.setStatus("1");
		delegateSettingEntityManager.update(delegateSettingEntity);
		return null;
	}

}
