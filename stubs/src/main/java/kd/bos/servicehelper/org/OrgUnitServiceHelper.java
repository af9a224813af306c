/* Stand-in for the host platform: organisation queries over the organisation tree. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.org.model.OrgQueryType;
import kd.bos.servicehelper.user.UserServiceHelper;

public class OrgUnitServiceHelper {

	private OrgUnitServiceHelper() {
	}

	public static long getRootOrgId() {
		return OrgTree.rootOrgId();
	}

	/**
	 * viewType is ignored here, so every view scheme reads the one organisation tree, whereas the
	 * host platform answers per view scheme.
	 */
	public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
		return OrgTree.allSubordinatesOf(orgIds, includeSelf);
	}

	public static List<Long> getSuperiorOrgs(String viewType, Long orgId) {
		Long parent = OrgTree.parentOf(orgId);
		List<Long> ids = new ArrayList<>();
		if (parent != null) {
			ids.add(parent);
		}
		return ids;
	}

	public static List<Long> getAllSuperiorOrgs(String viewType, Long orgId) {
		return OrgTree.superiorsOf(orgId);
	}

	public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewType, List<Long> orgIds) {
		Map<Long, List<Long>> result = new HashMap<>();
		for (Long orgId : orgIds) {
			result.put(orgId, OrgTree.superiorsOf(orgId));
		}
		return result;
	}

	public static Map<Long, Long> getDirectSuperiorOrg(String viewType, List<Long> orgIds) {
		Map<Long, Long> result = new HashMap<>();
		for (Long orgId : orgIds) {
			Long parent = OrgTree.parentOf(orgId);
			if (parent != null) {
				result.put(orgId, parent);
			}
		}
		return result;
	}

	/** Every org of the tree serves the administrative function. */
	public static boolean checkOrgFunction(Long orgId, String orgFunction) {
		return orgId != null && OrgTree.exists(orgId);
	}

	/** Adds the orgs asked for to result: for SUPERIOR_OF_USER_MAIN_JOB the parent of the user's main department. */
	public static void getOrg(Long orgId, Long userId, OrgQueryType queryType, List<Long> result) {
		if (queryType == OrgQueryType.SUPERIOR_OF_USER_MAIN_JOB) {
			long dept = UserServiceHelper.getUserMainOrgId(userId);
			Long parent = dept == 0 ? null : OrgTree.parentOf(dept);
			if (parent != null) {
				result.add(parent);
			}
		}
	}
}
