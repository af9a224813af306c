/*
 * Encodes and decodes broadcast task nodes as BroadcastTask cells in the DisposeControl group. It
 * creates BroadcastTask objects and writes showRecords=false on each encoded cell.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.BroadcastTask;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 广播任务结构编解码器
 */
public class BroadcastTaskCodec extends GraphCellCodec{
	
	/**前端缩略图分类*/
	protected String getType() {
		return "BroadcastTask";
	}
	
	/**节点所属菜单组*/
	protected String getGroup() {
		return "DisposeControl";
	}
	
	protected void setCellCommonAttributes(GraphCodecContext ctx, Node node, Object modelObject) {
		super.setCellCommonAttributes(ctx, node, modelObject);
		Element elm = (Element)node;
		// Set after the parent's attributes, so this value wins over any showRecords the parent
		// wrote.
		elm.addAttribute(GraphCodecConstants.VIEWFLOWCHART_SHOWRECORDS, "false");
	}

	protected BroadcastTask create() {
		return new BroadcastTask();
	}
}
