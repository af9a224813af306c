/*
 * Encodes and decodes automatic microservice task nodes as graph cells in the DisposeControl
 * group. It builds an AutoMicroServiceTask model object and turns off records when the flowchart
 * is viewed.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;

import org.dom4j.Element;
import org.dom4j.Node;

public class AutoMicroServiceTaskCodec extends GraphCellCodec {
	
	/**前端缩略图分类*/
	protected String getType() {
		return "AutoMicroServiceTask";
	}
	
	/**节点所属菜单组*/
	protected String getGroup() {
		return "DisposeControl";
	}

	protected AutoMicroServiceTask create() {
		return new AutoMicroServiceTask();
	}
	
	protected void setCellCommonAttributes(GraphCodecContext ctx, Node node, Object modelObject) {
		super.setCellCommonAttributes(ctx, node, modelObject);
		Element elm = (Element)node;
		// Added after the parent's common attributes, so dom4j replaces any showRecords value the
		// parent set with false.
		elm.addAttribute(GraphCodecConstants.VIEWFLOWCHART_SHOWRECORDS, "false");
	}
}
