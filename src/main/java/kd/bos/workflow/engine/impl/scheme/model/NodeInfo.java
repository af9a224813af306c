package kd.bos.workflow.engine.impl.scheme.model;

/**
 * A node or line of a scheme's flow chart, by number and name, as listed in a scheme diff.
 */
public class NodeInfo {

	private String number;
	private String name;
	/**
	 * True for a line (sequence flow), false for a node.
	 */
	private boolean edge;

	/**
	 * edge starts false, so a new NodeInfo counts as a node until setEdge(true) is called.
	 */
	public NodeInfo(String number, String name) {
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public boolean isEdge() {
		return edge;
	}

	public void setEdge(boolean edge) {
		this.edge = edge;
	}
}
