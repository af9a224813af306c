/*
 * A serializable pair of coordinates kept as the designer's text, such as "0.5", and compared as
 * text. Equality, hashing and the printed form all use only the two coordinates.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * 坐标点：图形中的点或连接点（相对坐标，如 "0.5"）
 */
public class GraphPoint implements Serializable {

	private static final long serialVersionUID = 1L;

	private String x;
	private String y;

	public GraphPoint() {
	}

	public GraphPoint(String x, String y) {
		this.x = x;
		this.y = y;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	/**
	 * Two points are equal when both coordinates are the same text.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof GraphPoint)) {
			return false;
		}
		GraphPoint other = (GraphPoint) obj;
		return Objects.equals(x, other.x) && Objects.equals(y, other.y);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, so "0.5" and "0.50" are different points
		// with, in general, different hashes.
		return Objects.hash(x, y);
	}

	@Override
	public String toString() {
		// A point at 0.5, 0.5 prints as (0.5,0.5); a missing coordinate prints as null.
		return "(" + x + "," + y + ")";
	}
}
