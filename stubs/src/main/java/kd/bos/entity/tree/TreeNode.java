/* Stand-in for the host platform: a node of a tree control: parent id, id, text, children. */
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String parentid;
	private String id;
	private String text;
	private boolean isOpened;
	private List<TreeNode> children;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	/** With hasChildren the node starts with an (empty) child list, else with none. */
	public TreeNode(String parentid, String id, String text, boolean hasChildren) {
		this(parentid, id, text);
		if (hasChildren) {
			children = new ArrayList<>();
		}
	}

	public String getParentid() {
		return parentid;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public boolean isIsOpened() {
		return isOpened;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}
}
