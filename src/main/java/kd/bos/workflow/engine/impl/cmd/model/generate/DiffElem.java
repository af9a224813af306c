package kd.bos.workflow.engine.impl.cmd.model.generate;

import java.io.Serializable;

/**
 * An element of a generated model placed by its distance from the start, used to match it with the
 * element of the former model.
 */
public class DiffElem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private int level;

	public DiffElem(String id, String name, int level) {
		this.id = id;
		this.name = name;
		this.level = level;
	}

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

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public String toString() {
		return "DiffElem [id=" + id + ", name=" + name + ", level=" + level + "]";
	}

}
