/*
 * Encodes and decodes error boundary events as BoundaryErrorEvent cells in the BasicControl group.
 * It hides records in the viewed flowchart and places the event inside the activity it is attached
 * to.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.engine.WfUtils;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 异常事件结构编解码器
 */
public class BoundaryEventCodec extends GraphCellCodec{
	
	/**节点在前端样式名，此处为异常事件*/
	@Override
	protected String getType() {
		return "BoundaryErrorEvent";
	}
	
	/**节点所属菜单组*/
	@Override
	protected String getGroup() {
		return "BasicControl";
	}
	
	/**设置节点通用属性，此处不显示记录*/
	protected void setCellCommonAttributes(GraphCodecContext ctx, Node node, Object modelObject) {
		super.setCellCommonAttributes(ctx, node, modelObject);
		Element elm = (Element)node;
		elm.addAttribute(GraphCodecConstants.VIEWFLOWCHART_SHOWRECORDS, "false");
	}
	
	@Override
	protected String getParentContainerId(GraphCodecContext ctx,Object modelObject){
		if(modelObject instanceof BoundaryEvent){
			BoundaryEvent event = (BoundaryEvent)modelObject;
			//边界事件有附着于哪个活动的属性，邦定好其父容器
			String parentId = event.getAttachedToRefId();
			// A non-empty attached id becomes the parent container, so the cell nests in that
			// activity; an empty id, or a model that is not a BoundaryEvent, falls back to the
			// parent's rule.
			if(WfUtils.isNotEmpty(parentId))return parentId;
		}
		return super.getParentContainerId(ctx,modelObject);
	}

	protected BoundaryEvent create() {
		return new BoundaryEvent();
	}
}
