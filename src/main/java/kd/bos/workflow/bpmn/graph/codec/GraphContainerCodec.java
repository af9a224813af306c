/*
 * Base codec for container cells. It extends the cell codec with a container style suffix, an
 * optional alternateBounds rectangle nested inside the geometry element, and containable and
 * collapsed attributes on the cell. Subclasses supply the rectangle by overriding
 * getAlternateBounds; the default null leaves it out.
 */
package kd.bos.workflow.bpmn.graph.codec;

import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.workflow.bpmn.graph.model.GraphRectangle;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 容器类GraphCell的基本编解码器， 子类需重写 {@link #getAlternateBounds(GraphCodecContext, Object)} 以计算实际的 alternateBounds。
 * 
 */
public class GraphContainerCodec extends GraphCellCodec {

	/**
	 * Returning null means appendGeometry adds no alternateBounds child.
	 */
	protected GraphRectangle getAlternateBounds(GraphCodecContext ctx, Object gaObj) {
		return null;
	}

	@Override
	protected String getStyle(Object element, ElementType type) {
		 String styleStr = super.getStyle(element, type);
		 // Appended to the parent style, so the parent's keys come first in the string.
		 styleStr += ";strokeColor=#BBB;autosize=1;foldable=1;";
		 return styleStr;
	}

	@Override
	protected Node appendGeometry(GraphCodecContext ctx, Node node, Object geometry) {
		Node geoNode = super.appendGeometry(ctx, node, geometry);
		GraphRectangle bounds = getAlternateBounds(ctx, geometry);
		
        // The element-node check is made on the cell node, not on geoNode, and the rectangle is
        // encoded by the registered GraphRectangle codec as a child of geoNode.
        if (bounds != null && Node.ELEMENT_NODE == node.getNodeType()) {
            GraphObjectCodec codec = GraphCodecRegistry.getCodec(GraphRectangle.class);
            Element mxRectangle = (Element)codec.encode(ctx, bounds,geoNode);
            mxRectangle.addAttribute("as", "alternateBounds");
        }
        
        return geoNode;
	}

	@Override
	protected void afterEncodeObject(GraphCodecContext ctx, Object gaObj, Node node) {
		super.afterEncodeObject(ctx, gaObj, node);
		Element elm = (Element)node;

		// Every container cell is emitted as collapsed, whatever its state in the model.
		elm.addAttribute("containable", "true");
		elm.addAttribute("collapsed", "true");
	}
	
	
}
