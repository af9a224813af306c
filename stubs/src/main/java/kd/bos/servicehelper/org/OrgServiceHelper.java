/* Stand-in for the host platform: organisation queries over the organisation tree. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OrgServiceHelper {

	private OrgServiceHelper() {
	}

	public static List<Long> getSuperiorOrgs(Long orgId) {
		return OrgTree.superiorsOf(orgId);
	}

	public static List<Long> getSubordinateOrgs(List<Long> orgIds) {
		Set<Long> result = new LinkedHashSet<>();
		for (Long orgId : orgIds) {
			result.addAll(OrgTree.childrenOf(orgId));
		}
		return new ArrayList<>(result);
	}

	public static List<Long> getAllSubordinateOrgs(List<Long> orgIds, boolean includeSelf) {
		return OrgTree.allSubordinatesOf(orgIds, includeSelf);
	}
}
