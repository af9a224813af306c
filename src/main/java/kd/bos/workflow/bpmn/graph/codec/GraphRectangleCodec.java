/*
 * Writes a GraphRectangle as an mxRectangle element carrying its x, y, width and height as
 * attributes.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.workflow.bpmn.graph.model.GraphRectangle;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * @Description 图矩阵编码器
 */
public class GraphRectangleCodec extends GraphObjectCodec {
	public GraphRectangleCodec() {
		
		super("mxRectangle");
	}
	
	@Override
	protected void encodeObject(GraphCodecContext ctx, Object obj, Node node) {
		// A null object or non-element node writes nothing. A non-null object is cast to
		// GraphRectangle.
		if (obj != null && node.getNodeType() == Node.ELEMENT_NODE) {
			Element elm = (Element)node;
			GraphRectangle rectangle = (GraphRectangle)obj;
			elm.addAttribute("x", rectangle.getX());
			elm.addAttribute("y", rectangle.getY());
			elm.addAttribute("width", rectangle.getWidth());
			elm.addAttribute("height", rectangle.getHeight());
		}
	}
}
