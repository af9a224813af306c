/*
 * Builds a BpmnModel for a configuration scheme. A scheme for which isAcquiescence() is true is
 * converted straight from its own resource data through ProcessDefinitionUtil. Any other scheme
 * has its parent's resource JSON parsed and its own resource applied as a patch when that patch is
 * not empty, and the resulting tree is converted with BpmnJsonConverter. Unlike the JSON-string
 * command, raw resource data is used with no language localization, and any failure is logged and
 * rethrown as a WFException.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFException;

public class GetConfigSchemeBpmnModelCmd implements Command<BpmnModel>, Serializable {

    private static final long serialVersionUID = 1L;

    private Log log = LogFactory.getLog(getClass());

    private Long schemeId;

    public GetConfigSchemeBpmnModelCmd(Long schemeId) {
	this.schemeId = schemeId;
    }

    @Override
    public BpmnModel execute(CommandContext commandContext) {
	// Assigned only on the branch that merges with the parent; the other branch returns directly.
	BpmnModel bpmnModel = null;
	DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(this.schemeId);
	if (scheme.isAcquiescence()) {
		ResourceEntity resource = commandContext.getResourceEntityManager().findById(scheme.getJsonResourceId());
	    return ProcessDefinitionUtil.getBpmnModel(resource.getData());
	} else {
	    bpmnModel = this.getSchemeBpmnModel(commandContext, scheme);
	}
	return bpmnModel;
    }

    /**
     * Only the direct parent's resource serves as the base; it is not merged with any further
     * parent.
     */
    private BpmnModel getSchemeBpmnModel(CommandContext commandContext, DynamicConfigSchemeEntity scheme) {
	ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
	ResourceEntity patchResource = resourceManager.findById(scheme.getJsonResourceId());

	DynamicConfigSchemeEntity parentScheme = commandContext.getDynamicConfigSchemeEntityManager()
		.findById(scheme.getParentSchemeId());
	ResourceEntity resource = resourceManager.findById(parentScheme.getJsonResourceId());
	try {
	    // The parent JSON is parsed before the patch is checked, so both branches convert an
	    // already parsed tree.
	    JsonNode source = new ObjectMapper().readTree(resource.getData());
	    String content = patchResource.getData();
	    // An empty patch gives the parent's model unchanged.
	    if (WfUtils.isNotEmpty(content)) {
		JsonNode target = BpmnDiffUtil.applyPatch(source, content);
		log.debug(String.format("方案[%s]合并后的JSON: %s", scheme.getId(), target));
		return new BpmnJsonConverter().convertToBpmnModel(target);
	    } else {
		return new BpmnJsonConverter().convertToBpmnModel(source);
	    }
	} catch (Exception e) {
	    // Any exception from parsing, patching or conversion ends up here; the full stack goes to
	    // the log, while the WFException carries only the message.
	    log.error(String.format("Json Resource转BpmnModel失败！原因：%s", e.getMessage()), e);
	    throw new WFException(e.getMessage());
	}
    }
}
