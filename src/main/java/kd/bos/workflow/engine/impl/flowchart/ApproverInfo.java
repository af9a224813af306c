/*
 * Serializable value holder for one approver's id, avatar, name and open id, as set by the
 * constructor or the setters; it carries no other logic.
 */
package kd.bos.workflow.engine.impl.flowchart;

import java.io.Serializable;

/**
 * An approver as the approval records show him: id, avatar, name and open id.
 */
public class ApproverInfo implements Serializable {

	/**
	 * Fixed version id for Java serialization, so serialized instances stay readable while the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;
	private String avatar;
	private String name;
	private String openId;

	public ApproverInfo(Long id, String avatar, String name, String openId) {
		this.id = id;
		this.avatar = avatar;
		this.name = name;
		this.openId = openId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

}
