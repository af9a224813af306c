/* Stand-in for the host platform: permission checks read from t_perm_userperm and t_perm_userrole; admins (t_sec_user.fisadmin) hold every permission. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

	private PermissionServiceHelper() {
	}

	private static boolean isAdmin(long userId) {
		return DB.query(DBRoute.base, "select fisadmin from t_sec_user where fid = ?", new Object[] {userId},
				rs -> rs.next() && "1".equals(rs.getString(1)));
	}

	private static List<Long> permOrgs(long userId, String entityNum, String permItemId) {
		return DB.query(DBRoute.base, "select forgid from t_perm_userperm where fuserid = ? and fentitynum = ? and fpermitemid = ?",
				new Object[] {userId, entityNum, permItemId}, rs -> {
					List<Long> orgs = new ArrayList<>();
					while (rs.next()) {
						orgs.add(rs.getLong(1));
					}
					return orgs;
				});
	}

	public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
		return isAdmin(userId) || !permOrgs(userId, entityNum, permItemId).isEmpty();
	}

	/**
	 * viewType is ignored here, so every view scheme gets the same orgs, whereas the host platform
	 * answers per view scheme.
	 */
	public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
		if (isAdmin(userId)) {
			return new HasPermOrgResult(true, new ArrayList<>());
		}
		List<Long> orgs = permOrgs(userId, entityNum, permItemId);
		return new HasPermOrgResult(orgs.contains(0L), orgs);
	}

	public static Set<String> getRolesByUser(Long userId) {
		return DB.query(DBRoute.base, "select froleid from t_perm_userrole where fuserid = ?", new Object[] {userId}, rs -> {
			Set<String> roles = new LinkedHashSet<>();
			while (rs.next()) {
				roles.add(rs.getString(1));
			}
			return roles;
		});
	}
}
