/*
 * Encodes geometry into mxGeometry elements. A single GraphicInfo gives width, height and x/y,
 * plus an offset point when it is relative. A list of GraphicInfo gives edge waypoints: untyped
 * points go in order into an Array child marked as points, and typed terminal points go directly
 * under the geometry. For a dynamic flow node, which is read from the context's current node, x/y
 * are computed from the predecessor reached through its dynamic incoming flow and written back
 * into the model's location map.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.graph.model.GraphPoint;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.GraphicOffset;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;

import org.dom4j.Element;
import org.dom4j.Node;

public class GraphGeometryCodec extends GraphObjectCodec {

    public GraphGeometryCodec() {
        super("mxGeometry");
    }

    @Override
    protected void encodeObject(GraphCodecContext ctx, Object obj, Node node) {
        // A null object or a non-element node gets nothing, not even the as="geometry" attribute.
        if (obj == null || node.getNodeType() != Node.ELEMENT_NODE) {
            return;
        }

        Element elm = (Element)node;

        if (obj instanceof GraphicInfo) {
            GraphicInfo graphic = (GraphicInfo)obj;

            elm.addAttribute("width", Double.toString(graphic.getWidth()));
            elm.addAttribute("height", Double.toString(graphic.getHeight()));
 
            BaseElement cell = ctx.getCurrentNode();
            // Whether a node is dynamic comes from ctx.getCurrentNode(), not from the GraphicInfo,
            // so the context must point at the element being encoded.
            if(cell instanceof FlowElement && ((FlowElement)cell).isDynamic()) {
            	setDynamicNodeGraphic(ctx, cell, elm);
            }else {
            	elm.addAttribute("x", Double.toString(graphic.getX()));
            	elm.addAttribute("y", Double.toString(graphic.getY()));
            	if (graphic.isRelative()) {
	                elm.addAttribute(GraphCodecConstants.RELATIVE, String.valueOf(graphic.isRelative()));
	                
	                // A relative geometry is expected to carry an offset; it is written as an
	                // mxPoint tagged as the offset.
	                GraphicOffset offset = graphic.getOffset();
	                Element offsetPoint = createMxPoint(ctx, elm, offset.getX(), offset.getY());
	                offsetPoint.addAttribute("as", GraphCodecConstants.OFFSET);
	            }
            }

        } else if (obj instanceof List) {
            // Lists always mark the geometry as relative with "1", whereas the single-graphic
            // branch writes the boolean text.
            elm.addAttribute("relative", "1");

            List<GraphicInfo> graphics = (List<GraphicInfo>)obj;
            if (graphics.size() > 0) {
                Element array = elm.addElement("Array");
                for (GraphicInfo graphic : graphics) {
                	// Points with no terminal type keep their order inside the Array; typed points
                	// sit beside it, tagged with their type as the as value.
                	if(graphic.getTerminalPointType() == null) {
                		createMxPoint(ctx, array, graphic.getX(), graphic.getY());
                	}else {
                		createTerminalPoint(elm, graphic);
                	}
                    
                }
                // The Array is created only for a non-empty list, so an empty list gets no points
                // element.
                array.addAttribute("as", "points");
            }
        }

        // Set after both branches, so every encoded element is tagged as the geometry.
        elm.addAttribute("as", "geometry");
    }

    private Element createMxPoint(GraphCodecContext ctx, Element array, double x, double y) {
        Element mxPoint = array.addElement("mxPoint");
        mxPoint.addAttribute("x", Double.toString(x));
        mxPoint.addAttribute("y", Double.toString(y));
        return mxPoint;
    }
    
    private Element createTerminalPoint(Element elm, GraphicInfo graphic) {
    	Element point = elm.addElement("mxPoint");
    	point.addAttribute("x", Double.toString(graphic.getX()));
    	point.addAttribute("y", Double.toString(graphic.getY()));
    	point.addAttribute("as", graphic.getTerminalPointType());
    	return point;
    }
    
    /**
     * Uses the first dynamic incoming flow; its source is the predecessor. With no such flow,
     * neither x nor y is written. Otherwise the left-middle (0,0.5) and right-middle (1,0.5)
     * anchors start as free, and any anchor already used by the predecessor's non-dynamic incoming
     * or outgoing flows is removed. The node then goes to the right only when the right anchor
     * alone is free, and to the left otherwise.
     */
    private void setDynamicNodeGraphic(GraphCodecContext ctx, BaseElement cell ,Element elm) {
    	if(!(cell instanceof FlowNode)) {
    		return;
    	}
    	
    	FlowNode node = (FlowNode)cell;
    	List<SequenceFlow> flows = node.getIncomingFlows();
    	FlowNode prevNode = null;
    	SequenceFlow dynFlow = null;
    	for(SequenceFlow flow: flows) {
    		if(flow.isDynamic()) {
    			dynFlow = flow;
    			// Assumes the source of a dynamic flow is a FlowNode; the cast fails otherwise.
    			prevNode = (FlowNode)flow.getSourceFlowElement();
    			break;
    		}
    	}
    	
		
    	if(prevNode == null) {
    		return;
    	}else {
    		List<GraphPoint> points = new ArrayList<>();
    		points.add(new GraphPoint("0","0.5"));
    		points.add(new GraphPoint("1","0.5"));
    		
    		String x = null;
    		String y = null;

    		Map<String, GraphicInfo> locationMap = ctx.getModel().getLocationMap();
    		GraphicInfo prevGraphic = locationMap.get(prevNode.getId());
    		
    		GraphicInfo cellGraphic = locationMap.get(cell.getId());
    		flows = prevNode.getIncomingFlows();
    		for(SequenceFlow flow: flows) {
    			if(flow.isDynamic()) {
    				continue;
    			}
    			GraphicInfo srcLocation = locationMap.get(flow.getSourceRef());
    			String defaultX = GraphCodecConstants.DEFAULT_ENTRY_X;
    			String defaultY = GraphCodecConstants.DEFAULT_ENTRY_Y;
    			// The default anchor follows the relative horizontal position: a source left of
    			// the predecessor gives (0,0.5), one to the right gives (1,0.5), and an equal x
    			// keeps the default entry constants. Entry style values on the flow override this
    			// default.
    			if(srcLocation.getX() - prevGraphic.getX() < 0) {
    				defaultX ="0";
    				defaultY="0.5";
    			}else if(srcLocation.getX() - prevGraphic.getX() > 0){
    				defaultX ="1";
    				defaultY="0.5";
    			}
    			x = GraphCodecUtils.getStyleValue(flow.getStyle(), GraphCodecConstants.STYLE_ENTRY_X,defaultX);
    			y = GraphCodecUtils.getStyleValue(flow.getStyle(), GraphCodecConstants.STYLE_ENTRY_Y,defaultY);
    			// Removal relies on GraphPoint equality, and removing an absent point changes
    			// nothing.
    			points.remove(new GraphPoint(x, y));
    		}
    		
    		flows = prevNode.getOutgoingFlows();
    		for(SequenceFlow flow: flows) {
    			if(flow.isDynamic()) {
    				continue;
    			}
    			GraphicInfo tgtLocation = locationMap.get(flow.getTargetRef());
    			String defaultX = GraphCodecConstants.DEFAULT_EXIT_X;
    			String defaultY = GraphCodecConstants.DEFAULT_EXIT_Y;
    			if(tgtLocation.getX() - prevGraphic.getX() < 0) {
    				defaultX ="0";
    				defaultY="0.5";
    			}else if(tgtLocation.getX() - prevGraphic.getX() > 0){
    				defaultX ="1";
    				defaultY="0.5";
    			}
    			x = GraphCodecUtils.getStyleValue(flow.getStyle(), GraphCodecConstants.STYLE_EXIT_X,defaultX);
    			y = GraphCodecUtils.getStyleValue(flow.getStyle(), GraphCodecConstants.STYLE_EXIT_Y,defaultY);
    			points.remove(new GraphPoint(x, y));
    		}
    		
    		double locX = 0;
    		getStringPerfectWidth(dynFlow!=null?dynFlow.getName():null);
    		
    		// Example: with the predecessor at x=100 and width 80, only a free right anchor gives
    		// locX = 100+80+L, where L is DEFAULT_FLOW_WITHWORDS_LENGTH. Both anchors free, only
    		// left free, or none free all give 100-(80+L).
    		if(points.size() == 1 && "1".equals(points.get(0).getX())) {
    			locX = prevGraphic.getX() + prevGraphic.getWidth() + GraphCodecConstants.DEFAULT_FLOW_WITHWORDS_LENGTH;
    		}else {
    			locX = prevGraphic.getX() - (prevGraphic.getWidth() + GraphCodecConstants.DEFAULT_FLOW_WITHWORDS_LENGTH);
    		}
    		
    		// Mutates the GraphicInfo held in the model's location map, so later reads of that map
    		// see the computed position.
    		cellGraphic.setX(locX);
    		// Centers the node vertically on the predecessor: with y=200, predecessor height 60
    		// and node height 40, the result is 200+30-20=210.
    		cellGraphic.setY(prevGraphic.getY() + prevGraphic.getHeight()/2 - cellGraphic.getHeight()/2);
    		elm.addAttribute("x", Double.toString(cellGraphic.getX()));
    		elm.addAttribute("y", Double.toString(cellGraphic.getY()));
    	}

    }

    /**
     * Text that is null or shorter than 8 characters after trimming gets the default length.
     * Longer text is measured in a plain 12pt font and padded by 30, but never returns less than
     * the default. If measuring throws, the error is logged and the default is kept.
     */
    protected int getStringPerfectWidth(String text) {
        int retInt = GraphCodecConstants.DEFAULT_FLOW_WITHWORDS_LENGTH;
        if (text == null || text.trim().length() < 8){
            return retInt;
        }
        else {
            try{

                FontRenderContext frc = new FontRenderContext(null, false, false);
                Font font = new Font("Microsoft YaHei", Font.PLAIN, 12);
                //计算字符串宽度
                retInt = (int) font.getStringBounds(text, frc).getWidth() + 30;
            }catch(Exception e){
            	log.error(WfUtils.getExceptionStacktrace(e));
            }

            return Math.max(retInt, GraphCodecConstants.DEFAULT_FLOW_WITHWORDS_LENGTH);
        }

    }
    
    
}
