/* Stand-in for the host platform: a control of form design metadata (layout data only; the stand-in host renders no forms). */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp<T> {

	private String id;
	private String key;
	private LocaleString name;
	private String parentId;
	private Style style;
	private String backColor;
	private String foreColor;
	private int fontSize;
	private int grow;
	private int shrink;
	private LocaleString height;
	private LocaleString width;
	private String radius;
	private String alignSelf;
	private String visible;
	private String lock;
	private String customeStyles;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public String getBackColor() {
		return backColor;
	}

	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}

	public String getForeColor() {
		return foreColor;
	}

	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getGrow() {
		return grow;
	}

	public void setGrow(int grow) {
		this.grow = grow;
	}

	public int getShrink() {
		return shrink;
	}

	public void setShrink(int shrink) {
		this.shrink = shrink;
	}

	public LocaleString getHeight() {
		return height;
	}

	public void setHeight(LocaleString height) {
		this.height = height;
	}

	public LocaleString getWidth() {
		return width;
	}

	public void setWidth(LocaleString width) {
		this.width = width;
	}

	public String getRadius() {
		return radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	public String getAlignSelf() {
		return alignSelf;
	}

	public void setAlignSelf(String alignSelf) {
		this.alignSelf = alignSelf;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public String getLock() {
		return lock;
	}

	public void setLock(String lock) {
		this.lock = lock;
	}

	public String getCustomeStyles() {
		return customeStyles;
	}

	public void setCustomeStyles(String customeStyles) {
		this.customeStyles = customeStyles;
	}
}
