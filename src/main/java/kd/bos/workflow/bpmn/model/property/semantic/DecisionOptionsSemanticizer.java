/*
 * Describes a list of decision options in one of two ways, chosen by element type. For a UserTask,
 * each option contributes just its name. For any other element, each option becomes a labelled row
 * of number, name, decision type, selectable reject nodes and default decision. Rows are separated
 * by newlines, and translate maps keys and the approve, reject and terminate codes to localized
 * text.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;

public class DecisionOptionsSemanticizer implements Semanticizer {

	private String path;

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}

	public DecisionOptionsSemanticizer(String path) {
		this.path = path;
	}
	private static final String NAME="name";
	private static final String NUMBER="number";
	private static final String AUDITTYPE="auditType";
	private static final String REJECTOPTIONS="rejectOptions";
	private static final String DEFAULTDECISION="defaultDecision";
	@Override
	public String convert(String value, String elementType) {	
		// Any element type other than exactly "UserTask", including null, takes the audit format.
		if("UserTask".equals(elementType)) {
			return convertForUserTask(value);
		}else {
			return convertForAudit(value);
		}	
	}
	private String convertForUserTask(String value) {
		JsonNode valueNode= BpmnDiffUtil.getNode(value);
		StringBuilder sb = new StringBuilder();
		if(valueNode!=null&&valueNode.isArray()) {
			Iterator<JsonNode> valueIt = valueNode.iterator();
			int size=valueNode.size();
			int index=0;
			// Options without a name are skipped and do not advance index. For example, names A
			// and B followed by a nameless third option give "A\nB\n": index 0 and 1 both differ
			// from size-1 = 2, so each name gets a newline.
			while(valueIt.hasNext()) {
				JsonNode decisionNode= valueIt.next();
				JsonNode nameNode=decisionNode.get(NAME);
				if(nameNode!=null) {
					String name =nameNode.asText();
					sb.append(name);
					if(index++!=size-1) {
						sb.append("\n");
					}
				}
			}
		}
		String showValue = sb.toString();
		return WfUtils.isEmpty(showValue) ? value : showValue;
	}
	private String convertForAudit(String value) {
		JsonNode valueNode= BpmnDiffUtil.getNode(value);
		StringBuilder sb = new StringBuilder();
		if(valueNode!=null&&valueNode.isArray()) {
			Iterator<JsonNode> valueIt = valueNode.iterator();
			int size=valueNode.size();
			int index=0;
			while(valueIt.hasNext()) {
				JsonNode decisionOptionNode= valueIt.next();
				JsonNode numberNode=decisionOptionNode.get(NUMBER);
				String number=null;
				if(numberNode!=null) {
					number =numberNode.asText();
				}
				JsonNode nameNode=decisionOptionNode.get(NAME);
				String name =null;
				if(nameNode!=null) {
					name =nameNode.asText();
				}
				JsonNode auditTypeNode=decisionOptionNode.get(AUDITTYPE);
				String audittype =null;
				if(auditTypeNode!=null) {
					audittype =auditTypeNode.asText();
				}
				JsonNode rejectOptionsNode=decisionOptionNode.get(REJECTOPTIONS);
				String optionNames=resolveRejectOptionsNode(rejectOptionsNode);
				JsonNode defaultDecisionNode=decisionOptionNode.get(DEFAULTDECISION);
				String defaultDecision=null;
				if(defaultDecisionNode!=null) {
					defaultDecision=defaultDecisionNode.asText();
				}
				// number and audittype pass through translate, so an approve, reject or terminate
				// code shows its localized word. Name, reject options and default decision appear
				// as stored.
				sb.append(translate(NUMBER)).append("：").append(translate(number)).append("；")
				.append(translate(NAME)).append("：").append(name).append("；")
				.append(translate(AUDITTYPE)).append("：").append(translate(audittype)).append("；")
				.append(translate(REJECTOPTIONS)).append("：").append(optionNames).append("；")
				.append(translate(DEFAULTDECISION)).append("：").append(defaultDecision).append("；");		
				// index advances for every option here, so exactly one newline separates
				// consecutive rows.
				if(index++!=size-1) {
					sb.append("\n");
				}
			}
		}
		String showValue = sb.toString();
		return WfUtils.isEmpty(showValue) ? value : showValue;
	}
	
	/**
	 * Joins the name of each reject option, each followed by a full-width semicolon, so nodes X
	 * and Y give "X；Y；". Missing or non-array input gives an empty string.
	 */
	private String resolveRejectOptionsNode(JsonNode rejectOptionsNode) {
		StringBuilder names=new StringBuilder();
		if(rejectOptionsNode!=null&&rejectOptionsNode.isArray()) {
			Iterator<JsonNode> valueIt = rejectOptionsNode.iterator();
			while(valueIt.hasNext()) {
				JsonNode optionNode= valueIt.next();
				JsonNode nameNode=optionNode.get(NAME);
				String name=null;
				if(nameNode!=null) {
					name=nameNode.asText();
				}
				names.append(name).append("；");
			}
		}
		return names.toString();
	}

	@Override
	public String translate(String prop) {		 
		// A null prop returns null, and unknown strings return unchanged, so free-form numbers
		// pass through.
		if(prop==null) {
			return null;
		}
		switch(prop) {
		case NUMBER:
			return ResManager.loadKDString("编码","DecisionOptionsSemanticizer_0", "bos-wf-engine");
		case NAME:
			return ResManager.loadKDString("名称","DecisionOptionsSemanticizer_1", "bos-wf-engine");
		case AUDITTYPE:
			return ResManager.loadKDString("决策类型","DecisionOptionsSemanticizer_2", "bos-wf-engine");
		case REJECTOPTIONS:
			return ResManager.loadKDString("可选节点","DecisionOptionsSemanticizer_3", "bos-wf-engine");
		case DEFAULTDECISION:
			return ResManager.loadKDString("默认决策","DecisionOptionsSemanticizer_4", "bos-wf-engine");
		case "approve":
			return ResManager.loadKDString("同意","DecisionOptionsSemanticizer_5", "bos-wf-engine");
		case "reject":
			return ResManager.loadKDString("驳回","DecisionOptionsSemanticizer_6", "bos-wf-engine");
		case "terminate":
			return ResManager.loadKDString("终止","DecisionOptionsSemanticizer_7", "bos-wf-engine");
		default:
			return prop;
		}
	}

}
