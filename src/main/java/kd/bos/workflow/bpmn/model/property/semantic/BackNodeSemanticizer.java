/*
 * Renders a JSON array of rollback settings as one localized line per entry. Each entry holds an
 * error code, a target node name and code, and a retry flag. translate supplies labels only for
 * the four keys, so the values are appended without translation. Non-array input or an empty
 * result returns the input unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;

public class BackNodeSemanticizer implements Semanticizer {
	
	private String path;
    
    public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public BackNodeSemanticizer(String path){
        this.path = path;
    }


	// 处理流程任务环节扩展属性审批回退属性
	// 返回展示值
	private static final String ERRORCODE = "errorcode";
	private static final String BACKNODENAME = "backnodename";
	private static final String BACKNODE = "backnode";
	private static final String RETRY = "retry";
	
	@Override
	public String convert(String value, String elementType) {
        JsonNode valueNode = BpmnDiffUtil.getNode(value);
	    
		StringBuilder sb = new StringBuilder();
		if(valueNode!=null&&valueNode.isArray()){
			Iterator<JsonNode> valueIt = valueNode.iterator();
			int size = valueNode.size();
			int index = 0;
			while(valueIt.hasNext()){
				JsonNode backNode = valueIt.next();
				// 错误代码
				JsonNode errorCodeNode = backNode.get(ERRORCODE);
				String errorCode = null;
				if(errorCodeNode != null){
					errorCode = errorCodeNode.asText();
				}
				// 回退到此节点
				JsonNode backNodeNameNode = backNode.get(BACKNODENAME);
				String backNodeName = null;
				if(backNodeNameNode != null){
					backNodeName = backNodeNameNode.asText();
				}
				// 回退到此节点编码
				JsonNode backNodeNode = backNode.get(BACKNODE);
				String val = null;
				if(backNodeNode != null){
					val = backNodeNode.asText();
				}
				// 重试三次后再执行补偿
				JsonNode retryNode = backNode.get(RETRY);
				// retry defaults to true when the key is missing. When the key is present,
				// Jackson's asBoolean converts the node, falling back to false where it cannot,
				// and the boolean prints as true or false.
				boolean retry = true;
				if(retryNode != null){
					retry = retryNode.asBoolean();
				}
		        sb.append(translate(ERRORCODE)).append("：").append(errorCode).append("；")
		        .append(translate(BACKNODENAME)).append("：").append(backNodeName).append("；")
		        .append(translate(BACKNODE)).append("：").append(val).append("；")
				.append(translate(RETRY)).append("：").append(retry).append("；");
				// The newline separates entries, and none is written after the last entry.
				if(index++ != size-1){
					sb.append("\n");
				}
	        }
		}
		String showValue = sb.toString();
		// An empty result falls back to the raw value.
		return WfUtils.isEmpty(showValue)?value:showValue;
	}


    @Override
    public String translate(String prop) {
    	// Prevents a NullPointerException from the String switch.
    	if(prop == null){
    		return null;
    	}
    	switch (prop) {
    		case ERRORCODE:
    	        return ResManager.loadKDString("当异常发生时", "BackNodeSemanticizer_0","bos-wf-engine");
    		case BACKNODENAME:
    	        return ResManager.loadKDString("回退到此节点", "BackNodeSemanticizer_1","bos-wf-engine");
    		case BACKNODE:
    	        return ResManager.loadKDString("回退到此节点编码", "BackNodeSemanticizer_2","bos-wf-engine");
    		case RETRY:
    	        return ResManager.loadKDString("重试三次后再执行补偿", "BackNodeSemanticizer_3","bos-wf-engine");
	        default:
	        	return prop;
        }
    }
}
