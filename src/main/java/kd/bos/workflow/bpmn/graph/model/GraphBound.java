/*
 * Plain serializable holder for a cell's bounds: two corner points, an offset point and a relative
 * flag. Its accessors do no checking, so any point may be null.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;

/**
 * 流程图信息的“bounds”定义模型
 */
public class GraphBound implements Serializable {

	private static final long serialVersionUID = -4041545781262851250L;

	//左上
	private GraphPoint upperLeft;
	//右下
	private GraphPoint lowerRight;
	// 偏移量
	private GraphPoint offset;

	private boolean relative;

	public GraphPoint getUpperLeft() {
		return upperLeft;
	}

	public void setUpperLeft(GraphPoint upperLeft) {
		this.upperLeft = upperLeft;
	}

	public GraphPoint getLowerRight() {
		return lowerRight;
	}

	public void setLowerRight(GraphPoint lowerRight) {
		this.lowerRight = lowerRight;
	}

    public GraphPoint getOffset() {
        return offset;
    }

    public void setOffset(GraphPoint offset) {
        this.offset = offset;
    }

    public boolean isRelative() {
        return relative;
    }

    public void setRelative(boolean relative) {
        this.relative = relative;
    }
}
