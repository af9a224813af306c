/*
 * Renders a JSON array of audit check points as one localized line per point, listing type, rule
 * condition, display name and instruction. The rule node is turned into text by
 * ModelModifyLogUtils.getRuleExpression, and the other fields are read as text. translate labels
 * the four keys and the check type codes textreminder, automaticchecks and manualchecks, and
 * passes anything else back as it is. A non-array value or an empty result falls back to the raw
 * input.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;

public class AuditPointSemanticizer implements Semanticizer {
	
	private String path;
    
    public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public AuditPointSemanticizer(String path){
        this.path = path;
    }


	// 处理流程任务环节扩展属性审批检查点属性
	// 返回展示值
	private static final String TYPE = "type";
	private static final String RULE = "rule";
	private static final String DISPLAYNAME = "displayname";
	private static final String INSTRUCTION = "instruction";
	
	@Override
	public String convert(String value, String elementType) {
        JsonNode valueNode = BpmnDiffUtil.getNode(value);
	    
		StringBuilder sb = new StringBuilder();
		if(valueNode!=null&&valueNode.isArray()){
			Iterator<JsonNode> valueIt = valueNode.iterator();
			int size = valueNode.size();
			int index = 0;
			while(valueIt.hasNext()){
				JsonNode auditPointNode = valueIt.next();
				// 检查点类型
				JsonNode typeNode = auditPointNode.get(TYPE);
				String type = null;
				if(typeNode != null){
					type = typeNode.asText();
				}
				// rule
				JsonNode ruleNode = auditPointNode.get(RULE);
		        // The rule node is passed even when the key is absent and the node is null, so the
		        // condition text is whatever getRuleExpression returns in that case.
		        String ruleExpression = ModelModifyLogUtils.getRuleExpression(ruleNode);
				// displayname
				JsonNode displayNameNode = auditPointNode.get(DISPLAYNAME);
				String displayName = null;
				if(displayNameNode != null){
					displayName = displayNameNode.asText();
				}
				// 详细说明
				JsonNode instructionNode = auditPointNode.get(INSTRUCTION);
				String instruction = null;
				if(instructionNode != null){
					instruction = instructionNode.asText();
				}
		        // Only the type value is translated. Rule, display name and instruction are
		        // appended raw, so a missing one appears as null, and every field, including the
		        // last, ends with ；.
		        sb.append(translate(TYPE)).append("：").append(translate(type)).append("；")
		        .append(translate(RULE)).append("：").append(ruleExpression).append("；")
		        .append(translate(DISPLAYNAME)).append("：").append(displayName).append("；")
		        .append(translate(INSTRUCTION)).append("：").append(instruction).append("；");
				// For two points, a newline is written after the first (index 0 is not 1) but not
				// after the second (index 1 equals size-1).
				if(index++ != size-1){
					sb.append("\n");
				}
	        }
		}
		String showValue = sb.toString();
		// An empty builder means nothing could be rendered, so the caller gets the original value
		// back.
		return WfUtils.isEmpty(showValue)?value:showValue;
	}


    @Override
    public String translate(String prop) {
    	// Guards the switch, which throws on a null String.
    	if(prop == null){
    		return null;
    	}
    	switch (prop) {
    		case TYPE:
    	        return ResManager.loadKDString("类型", "AuditPointSemanticizer_0","bos-wf-engine");
    		case RULE:
    	        return ResManager.loadKDString("条件", "AuditPointSemanticizer_1","bos-wf-engine");
    		case DISPLAYNAME:
    	        return ResManager.loadKDString("显示名称", "AuditPointSemanticizer_2","bos-wf-engine");
    		case INSTRUCTION:
    	        return ResManager.loadKDString("详细说明", "AuditPointSemanticizer_3","bos-wf-engine");
    		case "textreminder":
    	        return ResManager.loadKDString("文字提示", "AuditPointSemanticizer_4","bos-wf-engine");
    		case "automaticchecks":
    	        return ResManager.loadKDString("自动检查项", "AuditPointSemanticizer_5","bos-wf-engine");
    		case "manualchecks":
    	        return ResManager.loadKDString("手动检查项", "AuditPointSemanticizer_6","bos-wf-engine");
	        default:
	        	return prop;
        }
    }
}
