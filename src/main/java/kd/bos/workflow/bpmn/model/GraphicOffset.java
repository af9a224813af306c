/*
 * Holds how far a relatively placed graphic is moved, in x and y, from its parent shape. The
 * no-argument constructor leaves both at 0.0.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 图形偏移：相对定位图形相对于父图形的偏移
 */
public class GraphicOffset implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	protected double x;
	protected double y;

	public GraphicOffset() {
	}

	public GraphicOffset(double x, double y) {
		this.x = x;
		this.y = y;
	}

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
}
