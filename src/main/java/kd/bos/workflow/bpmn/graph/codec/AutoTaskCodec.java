/*
 * Encodes and decodes automatic task nodes as AutoTask graph cells in the DisposeControl group. It
 * creates AutoTask model objects and hides records in the viewed flowchart.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.AutoTask;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 自动任务节点结构编解码
 */
public class AutoTaskCodec extends GraphCellCodec {
	
	/**前端缩略图分类*/
	protected String getType() {
		return "AutoTask";
	}
	
	/**front group*/
	protected String getGroup() {
		return "DisposeControl";
	}

	protected AutoTask create() {
		return new AutoTask();
	}
	
	protected void setCellCommonAttributes(GraphCodecContext ctx, Node node, Object modelObject) {
		super.setCellCommonAttributes(ctx, node, modelObject);
		Element elm = (Element)node;
		// Runs after the parent call, so false overrides any showRecords value already written on
		// the element.
		elm.addAttribute(GraphCodecConstants.VIEWFLOWCHART_SHOWRECORDS, "false");
	}
}
