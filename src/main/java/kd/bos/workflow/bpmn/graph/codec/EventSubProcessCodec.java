/*
 * Encodes and decodes event sub-processes as containers in the FlowControl group. Encoding first
 * runs the parent container steps, then adds showRecords=false and one of two display flags based
 * on the context's selected sub-process and traversed node ids. Bounds come from the real shape
 * when a flowchart is viewed, and from swimlane defaults otherwise.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.graph.model.GraphRectangle;
import kd.bos.workflow.bpmn.model.EventSubProcess;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.SubProcess;

import org.dom4j.Element;
import org.dom4j.Node;

public class EventSubProcessCodec extends GraphContainerCodec {
	
	/**前端缩略图分类*/
	protected String getType() {
		return "EventSubProcess";
	}
	
	/**节点所属菜单组*/
	protected String getGroup() {
		return "FlowControl";
	}
	
	/**
	 * 替代边界：查看流程图时取图形实际宽高，<br>
	 * 否则采用默认宽高
	 */
	protected GraphRectangle getAlternateBounds(GraphCodecContext ctx,Object geometry) {
	    // When viewing, the geometry is cast to GraphicInfo. For example, a 400 by 300 shape gives
	    // the bounds "0","0","400.0","300.0". Otherwise the defaults give "200.0" by "280.0",
	    // because the int constants are widened to double before Double.toString.
	    if(ctx.isViewFlowchart()){
	    	GraphicInfo graphic = (GraphicInfo)geometry;
	    	return new GraphRectangle("0", "0", Double.toString(graphic.getWidth()),Double.toString(graphic.getHeight()));
	    }
		return new GraphRectangle("0", "0", Double.toString(GraphCodecConstants.DEFAULT_SWIMLANE_BOUNDS_WIDTH),Double.toString(GraphCodecConstants.DEFAULT_SWIMLANE_BOUNDS_HEIGHT));
	}
	
	protected void setCellCommonAttributes(GraphCodecContext ctx, Node xmlElement, Object modelObject) {
		super.setCellCommonAttributes(ctx, xmlElement, modelObject);
		Element elm = (Element)xmlElement;
		elm.addAttribute(GraphCodecConstants.VIEWFLOWCHART_SHOWRECORDS, "false");
	}
	
	protected void afterEncodeObject(GraphCodecContext ctx, Object modelObject, Node xmlElement) {
		super.afterEncodeObject(ctx, modelObject, xmlElement);
		Element elm = (Element)xmlElement;
		String id = ((SubProcess)modelObject).getId();
		// The context's selected sub-process is marked collapsed=false, and this check comes
		// first. A sub-process that is both selected and traversed gets only that attribute. Other
		// traversed ones get autoSizeWhenFirst=true, and the rest get neither.
		if(ctx.getSubProcessId() != null && id.equals(ctx.getSubProcessId())) {
			elm.addAttribute("collapsed", "false");
		} else if(ctx.getTraversedNodeIds().contains(id)) {
			elm.addAttribute("autoSizeWhenFirst", "true");
		}
	}

	@Override
	protected EventSubProcess create() {
		return new EventSubProcess();
	}
}
