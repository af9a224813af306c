/*
 * Encodes and initialises start events as graph cells. The cell type comes from the codec's fixed
 * type when one is set, otherwise from the event itself. The signalref property is read specially,
 * cells are marked not to show records in flowchart view, and a new signal start event gets a
 * signal definition whose reference comes from the property editor's default. Size and vertical
 * position use shared start/end constants.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.property.SpecialPropertyUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

import org.dom4j.Element;
import org.dom4j.Node;

public class StartEventCodec extends GraphCellCodec {

	@Override
	protected String getType(final Object element) {
		// A non-empty type from getType() takes priority; only when it is empty is the type
		// derived from the event through SpecialPropertyUtil, which requires element to be a
		// StartEvent.
		String type = this.getType();
		if (WfUtils.isNotEmpty(type)) {
			return type;
		}
		StartEvent event = (StartEvent) element;
		return SpecialPropertyUtil.getStartEventType(event);
	}

	@Override
	protected String getGroup() {
		return "BasicControl";
	}

	@Override
	protected StartEvent create() {
		return new StartEvent();
	}

	@Override
	protected Object getPropertyValue(final Object obj, final Property prop, final boolean isGroupProp) {
		try {
			// Any exception from reading a property is rethrown as a KDException with the cause
			// attached.
			if ("signalref".equals(prop.getPropertyName())) {
				return SpecialPropertyUtil.getProperty(obj, prop.getPropertyName());
			} else {
				return super.getPropertyValue(obj, prop, isGroupProp);
			}
		} catch (Exception e) {
			throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
		}
	}

	@Override
	protected void setCellCommonAttributes(GraphCodecContext ctx, Node node, Object obj) {
		super.setCellCommonAttributes(ctx, node, obj);

		((Element) node).addAttribute(GraphCodecConstants.VIEWFLOWCHART_SHOWRECORDS, "false");

    }

    @Override
    protected Object initiation(final Object obj, final ElementType elementType, final GraphCodecContext context) {
        StartEvent event = (StartEvent) super.initiation(obj, elementType, context);
        String type = elementType.getId();
        // Only StartSignalEvent needs extra setup; the other listed types and any unknown id keep
        // the event as the superclass built it.
        switch (type) {
            case "StartSignalEvent":
                setSignalEventDefinitions(event, elementType, context);
                break;
            case "StartErrorEvent":
            case "StartTimerEvent":
            case "StartMessageEvent":
            case "StartNoneEvent":
            default:
                break;
        }
        return event;
    }

    private void setSignalEventDefinitions(final StartEvent event, final ElementType elementType, final GraphCodecContext context) {
        try {
            kd.bos.workflow.bpmn.model.Process process = context.getModel().getMainProcess();
            Property property = GraphCodecUtils.getPropertyByName(elementType.getProperties(), "signalref");
            Map<String, Object> editor = property.getEditor();
            Object defaultVal = editor.get("default");
            SignalEventDefinition eventDefinition = new SignalEventDefinition();
            // The signal definition is added even when the editor has no default or the parsed
            // value is null, which leaves its reference unset.
            if (defaultVal != null) {
                Object value = GraphCodecUtils.getParsedPropValue(defaultVal.toString(), process);
                if (value != null)
                    eventDefinition.setSignalRef(value.toString());
            }
            event.getEventDefinitions().add(eventDefinition);
        } catch (Exception e) {
            throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
        }
    }

    @Override
    protected int getCommonNodeWidth() {
        return GraphCodecConstants.STARTOREND_WIDTH;
    }

    @Override
    protected int getCommonNodeHeight() {
        return GraphCodecConstants.STARTOREND_HEIGHT;
    }

    @Override
    protected int getY() {
        return GraphCodecConstants.DEFAULT_START_COORDINATE_Y;
    }

}
