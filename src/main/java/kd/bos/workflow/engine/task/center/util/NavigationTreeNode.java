/*
 * A serializable bean for one node of a navigation tree. It holds identity and display fields, a
 * count, image fields and a list of child nodes of the same type, so a whole tree is a root whose
 * children nest recursively. Setters store and getters return values as given, with no checks. The
 * nested enum lists the menu categories, each with a lowercase number string.
 */
package kd.bos.workflow.engine.task.center.util;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the task centre navigation tree as the page shows it.
 */
public class NavigationTreeNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String number;
	private String category;
	private String parentid;
	private String activitstate;
	private String taskcenterruleid;
	/**
	 * Unlike the String fields, the count is a primitive, so it reads as 0 rather than null when
	 * never set.
	 */
	private int count;
	private String menuSvg;
	private String imgSrc;
	private String hoverImgSrc;
	/**
	 * The setter stores the list as passed, without copying it, so a caller's later changes to it
	 * show through this node; the field stays null until set.
	 */
	private List<NavigationTreeNode> children;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getActivitstate() {
		return activitstate;
	}

	public void setActivitstate(String activitstate) {
		this.activitstate = activitstate;
	}

	public String getTaskcenterruleid() {
		return taskcenterruleid;
	}

	public void setTaskcenterruleid(String taskcenterruleid) {
		this.taskcenterruleid = taskcenterruleid;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getMenuSvg() {
		return menuSvg;
	}

	public void setMenuSvg(String menuSvg) {
		this.menuSvg = menuSvg;
	}

	public String getImgSrc() {
		return imgSrc;
	}

	public void setImgSrc(String imgSrc) {
		this.imgSrc = imgSrc;
	}

	public String getHoverImgSrc() {
		return hoverImgSrc;
	}

	public void setHoverImgSrc(String hoverImgSrc) {
		this.hoverImgSrc = hoverImgSrc;
	}

	public List<NavigationTreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<NavigationTreeNode> children) {
		this.children = children;
	}

	/**
	 * The kinds of navigation menu.
	 */
	public enum NavigationMenuCategory {
		/**
		 * Each constant's number is its name in lower case, e.g. DELEGATE gives "delegate", and
		 * getNumber returns it unchanged.
		 */
		GENERAL("general"), DELEGATE("delegate"), TRANSFER("transfer"), CUSTOM("custom"), MESSAGE("message");

		private final String number;

		NavigationMenuCategory(String number) {
			this.number = number;
		}

		public String getNumber() {
			return number;
		}
	}

}
