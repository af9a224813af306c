/*
 * Serializable box of a shape's position and size, kept as the designer's text; the four values
 * are set only by the constructor, as no setters exist.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;

/**
 * 矩形：位置与宽高
 */
public class GraphRectangle implements Serializable {

	private static final long serialVersionUID = 1L;

	private String x;
	private String y;
	private String width;
	private String height;

	public GraphRectangle(String x, String y, String width, String height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public String getX() {
		return x;
	}

	public String getY() {
		return y;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}
}
