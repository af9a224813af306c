/* Stand-in for the host platform: reads the organisation tree (t_org_org, parent by fparentid; one view for every view scheme). */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgTree {

	private OrgTree() {
	}

	public static Long parentOf(long orgId) {
		return DB.query(DBRoute.base, "select fparentid from t_org_org where fid = ?", new Object[] {orgId}, rs -> {
			if (rs.next()) {
				long parent = rs.getLong(1);
				return parent == 0 ? null : parent;
			}
			return null;
		});
	}

	public static List<Long> childrenOf(long orgId) {
		return DB.query(DBRoute.base, "select fid from t_org_org where fparentid = ? order by fid", new Object[] {orgId}, rs -> {
			List<Long> ids = new ArrayList<>();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
			return ids;
		});
	}

	/** The superiors from the direct parent up to the root. */
	public static List<Long> superiorsOf(long orgId) {
		List<Long> ids = new ArrayList<>();
		Long parent = parentOf(orgId);
		while (parent != null && !ids.contains(parent)) {
			ids.add(parent);
			parent = parentOf(parent);
		}
		return ids;
	}

	/** All orgs below the given ones, with the given ones first when includeSelf. */
	public static List<Long> allSubordinatesOf(List<Long> orgIds, boolean includeSelf) {
		Set<Long> result = new LinkedHashSet<>();
		for (Long orgId : orgIds) {
			if (includeSelf) {
				result.add(orgId);
			}
			List<Long> queue = new ArrayList<>(childrenOf(orgId));
			while (!queue.isEmpty()) {
				Long id = queue.remove(0);
				if (result.add(id)) {
					queue.addAll(childrenOf(id));
				}
			}
		}
		return new ArrayList<>(result);
	}

	/** The root org: the one without a parent, lowest id first. */
	public static long rootOrgId() {
		return DB.query(DBRoute.base, "select min(fid) from t_org_org where fparentid = 0 or fparentid is null", new Object[0], rs -> {
			if (rs.next()) {
				return rs.getLong(1);
			}
			return 0L;
		});
	}

	public static boolean exists(long orgId) {
		return DB.query(DBRoute.base, "select count(*) from t_org_org where fid = ?", new Object[] {orgId}, rs -> {
			rs.next();
			return rs.getInt(1) > 0;
		});
	}
}
