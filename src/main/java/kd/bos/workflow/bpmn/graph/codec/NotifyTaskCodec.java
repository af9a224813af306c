/*
 * Codec for NotifyTask cells with type "NotifyTask" and group "EventMessageControl". After the
 * inherited common cell attributes, it adds a VIEWFLOWCHART_SHOWRECORDS attribute set to "false".
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.NotifyTask;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * @Description 消息通知编码器
 */
public class NotifyTaskCodec extends GraphCellCodec {
	@Override
	public String getType() {
		return "NotifyTask";
	}

	@Override
	protected String getGroup() {
		return "EventMessageControl";
	}

	@Override
	protected NotifyTask create() {
		return new NotifyTask();
	}

	@Override
	protected void setCellCommonAttributes(GraphCodecContext ctx, Node node, Object obj) {
		// The inherited attributes are written first. The cast then assumes the node is an
		// element.
		super.setCellCommonAttributes(ctx, node, obj);
		((Element)node).addAttribute(GraphCodecConstants.VIEWFLOWCHART_SHOWRECORDS, "false");
	}
}
