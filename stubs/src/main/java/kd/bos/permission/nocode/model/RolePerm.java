/* Stand-in for the host platform: a no-code role with the users and orgs assigned to it. */
package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.List;

public class RolePerm {

	private List<Long> assignUserIds;
	private List<Long> assignOrgIds;

	public List<Long> getAssignUserIds() {
		return assignUserIds;
	}

	public List<Long> getAssignOrgIds() {
		return assignOrgIds;
	}


	public RolePerm() {
		this.assignUserIds = new ArrayList<>();
		this.assignOrgIds = new ArrayList<>();
	}
}
