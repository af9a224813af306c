/*
 * Holds where a diagram shape sits and how big it is, or one bend or end point of a connecting
 * line, as double coordinates with an optional offset for relative placement. clone builds a new
 * instance field by field and gives the copy its own GraphicOffset, so moving the copy's offset
 * leaves the original where it is.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;

/**
 * 图形信息：图形的位置与大小，或连线上的一个拐点（terminalPointType 为 sourcePoint/targetPoint 时是端点）
 */
public class GraphicInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	protected double x;
	protected double y;
	protected double height;
	protected double width;
	/**
	 * A relative graphic is placed at an offset from its parent shape.
	 */
	protected boolean relative;
	protected GraphicOffset offset;
	protected String terminalPointType;

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public boolean isRelative() {
		return relative;
	}

	public void setRelative(boolean relative) {
		this.relative = relative;
	}

	public GraphicOffset getOffset() {
		return offset;
	}

	public void setOffset(GraphicOffset offset) {
		this.offset = offset;
	}

	public String getTerminalPointType() {
		return terminalPointType;
	}

	public void setTerminalPointType(String terminalPointType) {
		this.terminalPointType = terminalPointType;
	}

	@Override
	public GraphicInfo clone() {
		// A fresh instance is filled by hand. The numbers and relative are primitives and
		// terminalPointType is an immutable String, so only offset needs a new object.
		GraphicInfo clone = new GraphicInfo();
		clone.setX(x);
		clone.setY(y);
		clone.setHeight(height);
		clone.setWidth(width);
		clone.setRelative(relative);
		// A null offset stays null in the copy.
		if (offset != null) {
			clone.setOffset(new GraphicOffset(offset.getX(), offset.getY()));
		}
		clone.setTerminalPointType(terminalPointType);
		return clone;
	}
}
