/*
 * Renders a JSON array of audit comment entries, each holding a decision and a content text, as
 * one localized line per entry. translate supplies labels for the two keys and for the consent and
 * reject decision codes, and passes other values through. When the input is not an array or
 * produces no text, convert returns the input unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;

public class AuditCommentsSemanticizer implements Semanticizer {
	
	private String path;
    
    public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public AuditCommentsSemanticizer(String path){
        this.path = path;
    }


	// 处理流程任务环节扩展属性审批意见属性
	// 返回展示值
	private static final String DECISION = "decision";
	private static final String CONTENT = "content";
	
	@Override
	public String convert(String value, String elementType) {
		JsonNode valueNode = BpmnDiffUtil.getNode(value);
	    
		StringBuilder sb = new StringBuilder();
		if(valueNode!=null&&valueNode.isArray()){
			Iterator<JsonNode> valueIt = valueNode.iterator();
			int size = valueNode.size();
			int index = 0;
			while(valueIt.hasNext()){
				JsonNode auditCommentsNode = valueIt.next();
				// 决策项
				JsonNode decisionNode = auditCommentsNode.get(DECISION);
				String decision = null;
				if(decisionNode != null){
					decision = decisionNode.asText();
				}
				// 审批意见
				JsonNode contentNode = auditCommentsNode.get(CONTENT);
				String content = null;
				if(contentNode != null){
					content = contentNode.asText();
				}
		        // Only the decision value goes through translate; content is appended raw, so a
		        // missing content shows as null. A decision equal to
		        // WfConstanst.DECISION_NUMBER_CONSENT appears with the 同意 label.
		        sb.append(translate(DECISION)).append("：").append(translate(decision)).append("；")
		        .append(translate(CONTENT)).append("：").append(content).append("；");
				// The post-increment compares each entry's own position with the last position.
				// For three entries, newlines follow only the first and second.
				if(index++ != size-1){
					sb.append("\n");
				}
	        }
		}
		String showValue = sb.toString();
		// A non-array value or an empty array leaves the builder empty, so the original JSON text
		// is returned rather than an empty string.
		return WfUtils.isEmpty(showValue)?value:showValue;
	}


    @Override
    public String translate(String prop) {
    	if(prop == null){
    		return null;
    	}
    	switch (prop) {
    		case DECISION:
    	        return ResManager.loadKDString("决策项", "AuditCommentsSemanticizer_0","bos-wf-engine");
    		case CONTENT:
    	        return ResManager.loadKDString("审批意见", "AuditCommentsSemanticizer_1","bos-wf-engine");
    		case WfConstanst.DECISION_NUMBER_CONSENT:
    	        return ResManager.loadKDString("同意", "AuditCommentsSemanticizer_2","bos-wf-engine");
    		case WfConstanst.DECISION_NUMBER_REJECT:
    	        return ResManager.loadKDString("驳回", "AuditCommentsSemanticizer_3","bos-wf-engine");
	        default:
	        	return prop;
        }
    }
}
