/*
 * Loads node templates of one stencil type and converts each into the NodeTemplate API object.
 * Only templates with developmenttype "B" and enable "1" are kept.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntityManager;

/**
 * 获取节点模板的所有属性的集合
 *
 */
public class GetNodeTemplateExpendDatasCmd implements Command<List<NodeTemplate>> {

	private String stencilType;

	/**
	 * The argument is stored in stencilType and is matched against the "stenciltype" field, not
	 * against a number field.
	 */
	public GetNodeTemplateExpendDatasCmd(String nodeTemplateNumber) {

		this.stencilType=nodeTemplateNumber;
	}

	@Override
	public List<NodeTemplate> execute(CommandContext commandContext) {
		NodeTemplateEntityManager nodeTemplateEntityManager = commandContext.getNodeTemplateEntityManager();
		QFilter filter1 = new QFilter("developmenttype", "=", "B");
		QFilter filter2 = new QFilter("enable", "=", "1");
		QFilter filter3 = new QFilter("stenciltype", "=", this.stencilType);
		// The three filters go to findByQueryFilters together, so a template must pass all of
		// them.
		QFilter[] filters = { filter1, filter2,filter3};
		List<NodeTemplateEntity> nodeTemplateEntitys = nodeTemplateEntityManager.findByQueryFilters(filters);
		// Sized to the entity count; the result keeps the order in which the manager returned the
		// templates.
		List<NodeTemplate> nodeTemplates = new ArrayList<>(nodeTemplateEntitys.size());
		for(NodeTemplateEntity nodeTemplateEntity:nodeTemplateEntitys)
		{
			// The display name comes from getName_2. The props definition is set separately
			// because the constructor doesn't take it.
			NodeTemplate nodeTemplate = new NodeTemplate(nodeTemplateEntity.getStencilType(),nodeTemplateEntity.getName_2(),nodeTemplateEntity.getNumber(),nodeTemplateEntity.getProperties(),nodeTemplateEntity.getBizIdentification(),nodeTemplateEntity.getAppId());
			nodeTemplate.setPropsDefinition(nodeTemplateEntity.getPropsDefinition());
			nodeTemplates.add(nodeTemplate);
		}

		return nodeTemplates;
	}

}
