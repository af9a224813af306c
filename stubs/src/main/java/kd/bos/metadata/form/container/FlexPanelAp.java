/* Stand-in for the host platform: a flex panel (container) of form design metadata. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<Object> {

	private String direction;
	private String alignItems;
	private String alignContent;
	private String justifyContent;
	private boolean clickable;

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getAlignItems() {
		return alignItems;
	}

	public void setAlignItems(String alignItems) {
		this.alignItems = alignItems;
	}

	public String getAlignContent() {
		return alignContent;
	}

	public void setAlignContent(String alignContent) {
		this.alignContent = alignContent;
	}

	public String getJustifyContent() {
		return justifyContent;
	}

	public void setJustifyContent(String justifyContent) {
		this.justifyContent = justifyContent;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	private final List<ControlAp<?>> items = new ArrayList<>();

	public List<ControlAp<?>> getItems() {
		return items;
	}
}
