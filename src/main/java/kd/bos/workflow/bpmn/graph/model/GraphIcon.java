/*
 * Describes an icon attached to a graph cell: its shape, size, offset and named icon data.
 * getStyle renders the shape as a style fragment, and getGraphicInfo turns the size and offset
 * into relative graphic info.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.GraphicOffset;

public class GraphIcon implements Serializable {

	private static final long serialVersionUID = 6421974251048062303L;

	// 形状
	private String shape;
	// 高度
	private double height;
	// 宽度
	private double width;
	// 偏移量
	private GraphicOffset offset;
	// 图标数据
	private Map<String, String> datas = new HashMap<>();

	public GraphIcon() {
	}

	public String getStyle() {
		// For example, shape "circle" gives "shape=circle;"; a null shape gives "shape=null;".
		return String.format("shape=%s;", shape);
	}

	/**
	 * Each call builds a new GraphicInfo that is always marked relative; the offset object is
	 * passed on as is.
	 */
	public GraphicInfo getGraphicInfo() {
		GraphicInfo graphicInfo = new GraphicInfo();
		graphicInfo.setWidth(width);
		graphicInfo.setHeight(height);
		graphicInfo.setRelative(true);
		graphicInfo.setOffset(offset);
		return graphicInfo;
	}

	// region getters and setters
	public String getShape() {
		return shape;
	}

	public void setShape(String shape) {
		this.shape = shape;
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

	public GraphicOffset getOffset() {
		return offset;
	}

	public void setOffset(GraphicOffset offset) {
		this.offset = offset;
	}

	public Map<String, String> getIconDatas() {
		return datas;
	}

	public void addIconData(String key, String data) {
		// Adding data under an existing key replaces the earlier value.
		this.datas.put(key, data);
	}
	// endregion
}
