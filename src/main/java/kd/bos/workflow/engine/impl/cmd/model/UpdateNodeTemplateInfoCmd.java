/*
 * Renames a node template looked up by its number. The number must be non-empty, and the map's
 * "nodeTemplateName" entry must be an ILocaleString. Exactly one template may carry that number,
 * and its development type must be non-empty. Each failed check throws a KDBizException with a
 * localized message. Only the localized name is changed and saved.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;

/**
 * update the name of a workflow node template.
 *
 */
public class UpdateNodeTemplateInfoCmd implements Command<Void>, Serializable {

	private transient Log log =  LogFactory.getLog(this.getClass());

	private static final long serialVersionUID = -2533484710931953052L;

	private String nodeTemplateNumber;

	/**
	 * Being transient, the info map is not kept by Java serialization; only the template number
	 * is.
	 */
	private transient Map<String, Object> nodeTemplateInfo;

	public UpdateNodeTemplateInfoCmd(String nodeTemplateNumber, Map<String, Object> nodeTemplateInfo) {
		this.nodeTemplateNumber = nodeTemplateNumber;
		this.nodeTemplateInfo = nodeTemplateInfo;
	}

	@Override
	public Void execute(CommandContext commandContext) {

		if (WfUtils.isEmpty(this.nodeTemplateNumber)) {
			throw new KDBizException(ResManager.loadKDString("节点编码不能为空。", "UpdateNodeTemplateInfoCmd_1", "bos-wf-engine"));
		}

		Object nodeTemplateName = this.nodeTemplateInfo.get("nodeTemplateName");
		// The instanceof test also fails for null, so an absent name key is rejected here.
		if (!(nodeTemplateName instanceof ILocaleString)) {
			throw new KDBizException(ResManager.loadKDString("节点名称应为多语言值。", "UpdateNodeTemplateInfoCmd_2", "bos-wf-engine"));
		}

		log.debug(String.format(
				"UpdateNodeTemplateInfoCmd's log info is: nodeTemplateNumber is %s;nodeTemplateInfo are %s;nodeTemplateName is %s",
				this.nodeTemplateNumber, this.nodeTemplateInfo, this.nodeTemplateInfo.get("nodeTemplateName")));
		// find node template according to nodeTemplateNumber.
		QFilter[] filters = new QFilter[] { new QFilter("number", "=", this.nodeTemplateNumber) };
		List<NodeTemplateEntity> nodeteTemplates = commandContext.getNodeTemplateEntityManager()
				.findByQueryFilters(filters);
		// A null or empty result goes to the else branch and reports that no template has this
		// number.
		if (null != nodeteTemplates && !nodeteTemplates.isEmpty()) {
			// check the nodeteTemplates.
			if (nodeteTemplates.size() > 1) {
				throw new KDBizException(String.format(ResManager.loadKDString("查询到多个节点编码为“%1$s”的节点模板。",
						"UpdateNodeTemplateInfoCmd_4", "bos-wf-engine"), this.nodeTemplateNumber));
			}
			NodeTemplateEntity nodeteTemplate = nodeteTemplates.get(0);
			// Templates with an empty development type are treated as not editable and rejected.
			if (WfUtils.isEmpty(nodeteTemplate.getDevelopmentType())) {
				throw new KDBizException(String.format(ResManager.loadKDString("节点编码为“%1$s”的节点模板不能修改。",
						"UpdateNodeTemplateInfoCmd_5", "bos-wf-engine"), this.nodeTemplateNumber));
			}

			nodeteTemplate.setILocaleStringName((ILocaleString) nodeTemplateName);
			commandContext.getNodeTemplateEntityManager().update(nodeteTemplate);
		} else {
			throw new KDBizException(String.format(ResManager.loadKDString("未查询到节点编码为“%1$s”的节点模板。",
					"UpdateNodeTemplateInfoCmd_3", "bos-wf-engine"), this.nodeTemplateNumber));
		}
		return null;
	}

}
