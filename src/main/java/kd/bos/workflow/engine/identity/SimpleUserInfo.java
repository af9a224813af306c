package kd.bos.workflow.engine.identity;

import java.io.Serializable;

/**
 * A user as a flow chart shows him: id and name.
 */
public class SimpleUserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Long, so a user without an id keeps null here rather than 0.
	 */
	private Long id;
	private String name;

	/**
	 * Neither argument is checked; both may be null.
	 */
	public SimpleUserInfo(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
