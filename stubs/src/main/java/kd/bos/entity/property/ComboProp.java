/* Stand-in for the host platform: a drop-down field; the value is the selected item's key. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends TextProp {

	private List<ValueMapItem> comboItems = new ArrayList<>();

	public List<ValueMapItem> getComboItems() {
		return comboItems;
	}

	public void setComboItems(List<ValueMapItem> comboItems) {
		this.comboItems = comboItems;
	}
}
