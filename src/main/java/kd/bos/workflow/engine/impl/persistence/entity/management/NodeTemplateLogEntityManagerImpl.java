/*
 * Binds node template log persistence to NodeTemplateLogEntityImpl and supplies the fields to
 * select, inheriting all other behaviour from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class NodeTemplateLogEntityManagerImpl extends AbstractEntityManager<NodeTemplateLogEntity>
		implements NodeTemplateLogEntityManager {

	public NodeTemplateLogEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends NodeTemplateLogEntity> getManagedEntityClass() {
		return NodeTemplateLogEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Joins 14 keys with commas, one per %s, in the order the constants are declared; the
		// oldvalue_tag and newvalue_tag keys are not included. A new field needs both a %s and an
		// argument, because String.format throws when an argument is missing and ignores extra
		// ones.
		return String.format(
				"%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
				NodeTemplateLogEntityConstants.NUMBER,
				NodeTemplateLogEntityConstants.NAME,
				NodeTemplateLogEntityConstants.GROUP,
				NodeTemplateLogEntityConstants.OLDVALUE,
				NodeTemplateLogEntityConstants.NEWVALUE,
				NodeTemplateLogEntityConstants.OPERATION,
				NodeTemplateLogEntityConstants.STATUS,
				NodeTemplateLogEntityConstants.CREATOR,
				NodeTemplateLogEntityConstants.ENABLE,
				NodeTemplateLogEntityConstants.MASTERID,
				NodeTemplateLogEntityConstants.MODIFIER,
				NodeTemplateLogEntityConstants.CREATETIME,
				NodeTemplateLogEntityConstants.MODIFYTIME,
				NodeTemplateLogEntityConstants.NODETEMPLATEID
				);
	}

}
