/*
 * Binds node toolbox persistence to NodeToolBoxEntityImpl and lists its select fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class NodeToolBoxEntityManagerImpl extends AbstractEntityManager<NodeToolBoxEntity>
		implements NodeToolBoxEntityManager {

	public NodeToolBoxEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends NodeToolBoxEntity> getManagedEntityClass() {
		return NodeToolBoxEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Eight keys fill eight %s, and the two counts must stay equal. The list includes both the
		// entry collection key and the dotted nodetemplate path inside it.
		return String.format(
				"%s,%s,%s,%s,%s,%s,%s,%s",
				NodeToolBoxEntityConstants.NUMBER,
				NodeToolBoxEntityConstants.NAME,
				NodeToolBoxEntityConstants.ORG,
				NodeToolBoxEntityConstants.CLOUDID,
				NodeToolBoxEntityConstants.APPID,
				NodeToolBoxEntityConstants.CREATOR,
				NodeToolBoxEntityConstants.NODETEMPLATEENTRYENTITY,
				NodeToolBoxEntityConstants.NODETEMPLATE);
	}

}
