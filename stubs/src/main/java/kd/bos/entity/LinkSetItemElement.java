/* Stand-in for the host platform: one linked entry of an entity's business-flow link settings. */
package kd.bos.entity;

public class LinkSetItemElement {

	private String linkEntityKey;

	public String getLinkEntityKey() {
		return linkEntityKey;
	}
}
