/* Stand-in for the host platform: the business-flow link settings of an entity (which entries keep links). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class LinkSetElement {

	private final List<LinkSetItemElement> items = new ArrayList<>();

	public List<LinkSetItemElement> getItems() {
		return items;
	}
}
