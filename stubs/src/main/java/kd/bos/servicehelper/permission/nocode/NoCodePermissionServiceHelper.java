/* Stand-in for the host platform: no-code roles: the users given the role in t_perm_userrole. */
package kd.bos.servicehelper.permission.nocode;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.nocode.model.RolePerm;

public class NoCodePermissionServiceHelper {

	private NoCodePermissionServiceHelper() {
	}

	public static RolePerm getRolePerm(String roleId) {
		RolePerm role = new RolePerm();
		DB.query(DBRoute.base, "select fuserid from t_perm_userrole where froleid = ?", new Object[] {roleId}, rs -> {
			while (rs.next()) {
				role.getAssignUserIds().add(rs.getLong(1));
			}
			return null;
		});
		return role;
	}
}
