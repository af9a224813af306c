/*
 * Encodes and decodes end events. It picks each cell's type from the event itself rather than from
 * one fixed type. When a new end event is built, it adds the event definition that matches its
 * type and then sets its style. Cells are drawn at the start/end size and labelled with the bare
 * element name. Records are hidden in the viewed flowchart.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.ErrorEventDefinition;
import kd.bos.workflow.bpmn.model.TerminateEventDefinition;
import kd.bos.workflow.bpmn.model.property.SpecialPropertyUtil;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 结束事件分类与渲染
 *
 */
public class EndEventCodec extends GraphCellCodec{
	
	public EndEventCodec(){
		// Fills the inherited type field with the plain end event type; getType(Object) below
		// decides the type for each encoded event.
		type = "EndNoneEvent";
	}
	
	/**确定事件类型*/
	@Override
	protected String getType(Object element) {
		// The cast throws ClassCastException for anything that is not an EndEvent, so this codec
		// must only receive end events.
		EndEvent endEvent = (EndEvent)element;
		return SpecialPropertyUtil.getEndEventType(endEvent);
	}
	
	/**front group*/
	@Override
	protected String getGroup() {
		return "BasicControl";
	}
	
	/**事件节点通用属性设置*/
	@Override
	protected void setCellCommonAttributes(GraphCodecContext ctx, Node node, Object modelObject) {
		super.setCellCommonAttributes(ctx, node, modelObject);
		Element elm = (Element)node;
		elm.addAttribute(GraphCodecConstants.VIEWFLOWCHART_SHOWRECORDS, "false");
	}
	
	/**事件名称处理*/
	@Override
	protected String getNameInFlowchart(BaseElement element,GraphCodecContext ctx) {
		// Returns the element's own name and ignores the context, so the label is the same in
		// every flowchart mode.
		return element.getName();
	}
	
	@Override
	protected Object initiation(Object modelObject,ElementType entityType,GraphCodecContext context) {
		EndEvent endEvent = (EndEvent)super.initiation(modelObject, entityType, context);
		// The switch works on the type string, so a null type throws NullPointerException. A type
		// outside the three cases, such as EndNoneEvent, adds no event definition.
		switch(endEvent.getType()){
			case "EndTerminateEvent":
				TerminateEventDefinition eventDefinition = new TerminateEventDefinition();
				// A new terminate definition starts with both terminate flags false.
				eventDefinition.setTerminateAll(false);
				eventDefinition.setTerminateMultiInstance(false);
				endEvent.getEventDefinitions().add(eventDefinition);
				break;
			case "EndErrorEvent":
				ErrorEventDefinition errorEventDefinition = new ErrorEventDefinition();
				endEvent.getEventDefinitions().add(errorEventDefinition);
				break;
			case "EndCancelEvent":
				CancelEventDefinition cancelEventDefinition = new CancelEventDefinition();
				endEvent.getEventDefinitions().add(cancelEventDefinition);
				break;
			default:;
		}
		// The style is set last, once any event definition has been added to the event.
		endEvent.setStyle(getStyle(endEvent, entityType));
		return endEvent;
	}

	@Override
	protected int getCommonNodeWidth() {
		// End cells use the 115 by 45 start/end size instead of the 150 by 50 common node size.
		return GraphCodecConstants.STARTOREND_WIDTH;
	}
	
	@Override
	protected int getCommonNodeHeight() {
		return GraphCodecConstants.STARTOREND_HEIGHT;
	}

	@Override
	protected EndEvent create() {
		return new EndEvent();
	}
}
