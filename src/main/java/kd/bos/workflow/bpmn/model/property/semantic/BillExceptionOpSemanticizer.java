/*
 * Renders a JSON array of pairs, each mapping an abnormal external operation name to a process
 * action, as one localized line per pair. Pairs that lack either key are skipped. translate labels
 * both keys and the terminate and delete action codes from BillExceptionOp. If nothing is written,
 * convert returns the input.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.BillExceptionOp;
import kd.bos.workflow.engine.WfUtils;

public class BillExceptionOpSemanticizer implements Semanticizer {
	
	private String path;
    
    public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public BillExceptionOpSemanticizer(String path){
        this.path = path;
    }


	// 处理流程任务环节扩展属性非正常外部操作处理属性
	// 返回展示值
	private static final String OPERNAME = "opername";
	private static final String PROCACTION = "procaction";
	
	@Override
	public String convert(String value, String elementType) {
        JsonNode valueNode = BpmnDiffUtil.getNode(value);
	    
		StringBuilder sb = new StringBuilder();
		if(valueNode!=null&&valueNode.isArray()){
			Iterator<JsonNode> valueIt = valueNode.iterator();
			int size = valueNode.size();
			int index = 0;
			while(valueIt.hasNext()){
				JsonNode billExcNode = valueIt.next();
				// 非正常外部操作
				JsonNode operNameNode = billExcNode.get(OPERNAME);
				// 流程动作
				JsonNode procactionNode = billExcNode.get(PROCACTION);
				// An entry without both keys is left out entirely instead of being shown with null
				// values.
				if(operNameNode == null || procactionNode == null){
					continue;
				}
				String operName = operNameNode.asText();
				String procAction = procactionNode.asText();
		        sb.append(translate(OPERNAME)).append("：").append(operName).append("；");
				// The operation name is appended raw while the action code is translated, and
				// unlike the other semanticizers no ； ends the line.
				sb.append(translate(PROCACTION)).append("：").append(translate(procAction));
				if(index++ != size-1){
					sb.append("\n");
				}
	        }
		}
		String showValue = sb.toString();
		return WfUtils.isEmpty(showValue)?value:showValue;
	}


    @Override
    public String translate(String prop) {
    	switch (prop) {
    		case OPERNAME:
    	        return ResManager.loadKDString("非正常外部操作", "BillExceptionOpSemanticizer_0","bos-wf-engine");
    		case PROCACTION:
    	        return ResManager.loadKDString("流程动作", "BillExceptionOpSemanticizer_1","bos-wf-engine");
    		case BillExceptionOp.TERMINATE:
    	        return ResManager.loadKDString("流程终止", "BillExceptionOpSemanticizer_2","bos-wf-engine");
    		case BillExceptionOp.PROCESSDELETE:
    	        return ResManager.loadKDString("流程删除", "BillExceptionOpSemanticizer_3","bos-wf-engine");
	        // Operation names and unknown action codes come back unchanged.
	        default:
	        	return prop;
        }
    }
}
