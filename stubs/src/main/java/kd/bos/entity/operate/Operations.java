/* Stand-in for the host platform: the keys of an entity's standard operations. */
package kd.bos.entity.operate;

public class Operations {

	public String getSave() {
		return "save";
	}

	public String getSubmit() {
		return "submit";
	}

	public String getAudit() {
		return "audit";
	}
}
