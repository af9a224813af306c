/*
 * Encodes and decodes compensation task nodes as CompensateTask cells in the EventMessageControl
 * group. It creates CompensateTask model objects and turns off records when the flowchart is
 * viewed.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.CompensateTask;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 补偿任务结构
 */
public class CompensateTaskCodec extends GraphCellCodec{
	
	@Override
	protected String getType() {
		return "CompensateTask";
	}
	
	/**front group*/
	@Override
	protected String getGroup() {
		return "EventMessageControl";
	}
	
	protected void setCellCommonAttributes(GraphCodecContext ctx, Node node, Object modelObject) {
		super.setCellCommonAttributes(ctx, node, modelObject);
		Element elm = (Element)node;
		// Written after the parent's common attributes, so false replaces any earlier showRecords
		// value.
		elm.addAttribute(GraphCodecConstants.VIEWFLOWCHART_SHOWRECORDS, "false");
	}

	@Override
	protected CompensateTask create() {
		return new CompensateTask();
	}
}
