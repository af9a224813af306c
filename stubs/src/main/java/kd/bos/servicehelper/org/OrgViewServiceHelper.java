/* Stand-in for the host platform: organisation relations in a view scheme. */
package kd.bos.servicehelper.org;

public class OrgViewServiceHelper {

	private OrgViewServiceHelper() {
	}

	/** Whether org lies at or below parent. */
	public static boolean isOrgBelongTo(String viewType, Long org, Long parent) {
		if (org == null || parent == null) {
			return false;
		}
		return org.equals(parent) || OrgTree.superiorsOf(org).contains(parent);
	}

	/** Whether parent includes org, i.e. org lies at or below parent. */
	public static boolean isOrgInclude(String viewType, Long parent, Long org) {
		return isOrgBelongTo(viewType, org, parent);
	}
}
