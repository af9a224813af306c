/*
 * Encodes and decodes gateway nodes as InclusiveGateway cells in the DisposeControl group. create
 * is declared to return a Gateway but always builds an InclusiveGateway, and records are hidden in
 * the viewed flowchart.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.InclusiveGateway;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 包容网关结构编解码器
 */
public class GatewayCodec extends GraphCellCodec{

	/**前端缩略图分类*/
	@Override
	protected String getType() {
		return "InclusiveGateway";
	}
	
	/**front group*/
	@Override
	protected String getGroup() {
		return "DisposeControl";
	}
	
	protected void setCellCommonAttributes(GraphCodecContext ctx, Node node, Object modelObject) {
		super.setCellCommonAttributes(ctx, node, modelObject);
		Element elm = (Element)node;
		// Added after the parent's attributes, so dom4j overwrites any showRecords value already
		// there.
		elm.addAttribute(GraphCodecConstants.VIEWFLOWCHART_SHOWRECORDS, "false");
	}
	
	@Override
	protected Gateway create() {
		return new InclusiveGateway();
	}
}
