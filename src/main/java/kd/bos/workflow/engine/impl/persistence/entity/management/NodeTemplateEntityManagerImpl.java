/*
 * Persistence manager for node templates. It binds the entity name to NodeTemplateEntityImpl and
 * supplies the default column list, and leaves all reading and writing to AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 节点模板管理类（实体 wf_nodetemplate）
 */
public class NodeTemplateEntityManagerImpl extends AbstractEntityManager<NodeTemplateEntity> implements NodeTemplateEntityManager {

	public NodeTemplateEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public String getEntityName() {
		return "wf_nodetemplate";
	}

	@Override
	public Class<? extends NodeTemplateEntity> getManagedEntityClass() {
		return NodeTemplateEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		// Joins the column names from NodeTemplateEntityConstants with commas into the default
		// field list. A new column must be added here before queries that rely on the default list
		// will read it.
		return String.join(",", NodeTemplateEntityConstants.ID, NodeTemplateEntityConstants.NAME,
				NodeTemplateEntityConstants.NUMBER, NodeTemplateEntityConstants.STENCILTYPE, NodeTemplateEntityConstants.GROUPID,
				NodeTemplateEntityConstants.APPID, NodeTemplateEntityConstants.ENTITYID,
				NodeTemplateEntityConstants.ISINITIALIZATION, NodeTemplateEntityConstants.ISEXTEND,
				NodeTemplateEntityConstants.ISSYSTEMNODE, NodeTemplateEntityConstants.CREATORID,
				NodeTemplateEntityConstants.DEVELOPMENTTYPE, NodeTemplateEntityConstants.ENABLE,
				NodeTemplateEntityConstants.STATUS, NodeTemplateEntityConstants.MASTERID, NodeTemplateEntityConstants.PROPERTIES,
				NodeTemplateEntityConstants.BIZIDENTIFICATION, NodeTemplateEntityConstants.CLOUDID,
				NodeTemplateEntityConstants.PROCESSTYPE, NodeTemplateEntityConstants.VERSION,
				NodeTemplateEntityConstants.CREATETIME, NodeTemplateEntityConstants.MODIFIERID,
				NodeTemplateEntityConstants.MODIFYTIME, NodeTemplateEntityConstants.ISHIDDEN,
				NodeTemplateEntityConstants.PROPSDEFINITION);
	}
}
