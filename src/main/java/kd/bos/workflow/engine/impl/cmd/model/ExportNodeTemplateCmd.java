/*
 * Builds a deployable file for one node template, chosen by its number. The number must be
 * non-empty. The first matching template and its group are added to a NodeTemplateModel, which is
 * then turned into a DeployFile named after the number.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.deploy.NodeTemplateModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateGroupEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class ExportNodeTemplateCmd implements Serializable,Command<DeployFile>{

	private static final long serialVersionUID = 3818433633911856771L;
	protected static Log logger = LogFactory.getLog(GetDeployModelFileCmd.class);
	
	private String selectNodeTemplateNumber;
	/**
	 * Appended to the number to form the file name; for example, "T01" becomes "T01.nodeTemplate".
	 */
	private final static String FILE_SUFFIX = ".nodeTemplate";
	
	public ExportNodeTemplateCmd(String selectNodeTemplateNumber) {
		this.selectNodeTemplateNumber =  selectNodeTemplateNumber;
	}
	
	@Override
	public DeployFile execute(CommandContext commandContext) {
		if(WfUtils.isEmpty(selectNodeTemplateNumber)) {
			throw new WFIllegalArgumentException(ResManager.loadKDString("节点模板的编码不能为空。", "ExportNodeTemplateCmd_1", "bos-wf-engine", new Object[0]));
		}
		return getExportNodeTemplateModel(selectNodeTemplateNumber,commandContext);
	}
	
	/**
	 * When the query returns several rows, only the first is exported; when it returns none, the
	 * file is still produced, with empty template and group lists.
	 */
	private DeployFile getExportNodeTemplateModel(String selectNodeTemplateNumber,CommandContext commandContext) {
		NodeTemplateModel exportNodeTemplate = new NodeTemplateModel();
		QFilter[] filters = new QFilter[]{new QFilter("number","=",selectNodeTemplateNumber)};
		List<NodeTemplateEntity> nodeTemplates = commandContext.getNodeTemplateEntityManager().findByQueryFilters(filters);
		if(nodeTemplates !=null && !nodeTemplates.isEmpty()) {
			NodeTemplateEntity nodeTemplate = nodeTemplates.get(0);
			exportNodeTemplate.getTemplates().add(nodeTemplate.getDynamicObject());
			// The group is looked up by the template's group id, so the file carries the group the
			// template needs.
			NodeTemplateGroupEntity groupEntity = commandContext.getNodeTemplateGroupEntityManager().findById(nodeTemplate.getGroupId());
			exportNodeTemplate.getGroups().add(groupEntity.getDynamicObject());
		}
		return exportNodeTemplate.toDeployFile(selectNodeTemplateNumber+FILE_SUFFIX);
	}
	
	
}
