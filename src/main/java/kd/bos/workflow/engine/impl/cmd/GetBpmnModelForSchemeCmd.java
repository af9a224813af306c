/*
 * Picks the configured process scheme whose condition matches a variable scope and returns that
 * scheme's BPMN model. It loads the definition's id, key and version and passes them as id, number
 * and version to BpmnModelUtil.filterSchemeByCondition. It then runs GetConfigSchemeBpmnModelCmd
 * for the returned scheme in the same command context. A missing id, scope, definition or scheme
 * gives null.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnModelCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

public class GetBpmnModelForSchemeCmd implements Command<BpmnModel> {
	private Long processDefinitionId;

	private VariableScope variableScope;

	public GetBpmnModelForSchemeCmd(Long processDefinitionId, VariableScope variableScope) {
		this.processDefinitionId = processDefinitionId;
		this.variableScope = variableScope;
	}

	public BpmnModel execute(CommandContext commandContext) {
		BpmnModel model = null;
		if ((WfUtils.isNotEmpty(this.processDefinitionId)) && (null != this.variableScope)) {
			ProcessDefinitionEntity def = commandContext
					.getProcessDefinitionEntityManager().findById(this.processDefinitionId, "id,key,version");
			if (def != null) {
				Map<String, Object> target = new HashMap();
				target.put("id", def.getId());
				target.put("number", def.getKey());
				target.put("version", def.getVersion());
				Long schemeId = BpmnModelUtil.filterSchemeByCondition(commandContext, target,
						this.variableScope);
				// If no scheme matches, the model stays null; the command does not fall back to
				// the definition's own model.
				if (WfUtils.isNotEmpty(schemeId)) {
					model = new GetConfigSchemeBpmnModelCmd(schemeId).execute(commandContext);
				}
			}
		}
		return model;
	}
}
