/*
 * Enables or disables organization types by primary key, loading each type and saving it with the
 * new flag. Null or empty key arrays make execute a no-op.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager;

public class SetEnableStatusForOrgTypeCmd implements Command<Void>,Serializable {
	private static final long serialVersionUID = 3562848745084668638L;

	private transient Object[] primaryKeys;
	private boolean isEnable;
	
	public SetEnableStatusForOrgTypeCmd(Object[] primaryKeys, boolean isEnable) {
		this.primaryKeys = primaryKeys;
		this.isEnable = isEnable;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		if (null == primaryKeys || 0 == primaryKeys.length) {
			return null;
		}
		OrgTypeEntityManager manager = commandContext
				.getOrgTypeEntityManager();
		for (Object primaryKey : primaryKeys) {
			// Only Long keys are handled. Keys of any other type, and ids with no stored entity,
			// are skipped silently.
			if(Long.class.isInstance(primaryKey)){
				OrgTypeEntity entity = manager.findById((Long)primaryKey);
				if(null != entity){
					entity.setEnable(isEnable);
					// Each entity is saved on its own, one update per key.
					manager.update(entity);
				}
			}
		}

		return null;
	}
}
