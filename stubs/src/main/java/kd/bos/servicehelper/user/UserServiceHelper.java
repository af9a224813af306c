/* Stand-in for the host platform: users and their jobs, read from t_sec_user and t_sec_userposition. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.org.OrgTree;

public class UserServiceHelper {

	private static final String JOB_COLUMNS = "fid, fdptid, fpositionid, fposition, fispartjob, fisincharge, fsuperiorid";

	private UserServiceHelper() {
	}

	private static String in(int count) {
		return String.join(",", Collections.nCopies(Math.max(count, 1), "?"));
	}

	private static Object[] params(Collection<Long> ids) {
		return ids.isEmpty() ? new Object[] {-1L} : ids.toArray();
	}

	/** The jobs of the given users, main job first. */
	private static List<Map<String, Object>> jobs(Collection<Long> userIds) {
		String sql = "select " + JOB_COLUMNS + " from t_sec_userposition where fid in (" + in(userIds.size())
				+ ") order by fid, fispartjob, fseq";
		return DB.query(DBRoute.base, sql, params(userIds), rs -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				row.put("userid", rs.getLong("fid"));
				row.put("dptid", rs.getLong("fdptid"));
				row.put("positionid", rs.getLong("fpositionid"));
				row.put("position", rs.getString("fposition"));
				row.put("ispartjob", "1".equals(rs.getString("fispartjob")));
				row.put("isincharge", "1".equals(rs.getString("fisincharge")));
				long superior = rs.getLong("fsuperiorid");
				row.put("superiorid", rs.wasNull() || superior == 0 ? null : superior);
				rows.add(row);
			}
			return rows;
		});
	}

	private static List<Long> userIds(String sql, Object... params) {
		return DB.query(DBRoute.base, sql, params, rs -> {
			Set<Long> ids = new LinkedHashSet<>();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
			return new ArrayList<>(ids);
		});
	}

	private static String orgName(long orgId) {
		return DB.query(DBRoute.base, "select fname from t_org_org where fid = ?", new Object[] {orgId},
				rs -> rs.next() ? rs.getString(1) : null);
	}

	/** The department of the user's main job, 0 when the user has none. */
	public static long getUserMainOrgId(long userId) {
		for (Map<String, Object> job : jobs(Collections.singletonList(userId))) {
			if (!(Boolean) job.get("ispartjob")) {
				return (Long) job.get("dptid");
			}
		}
		return 0L;
	}

	public static boolean isUserEnable(long userId) {
		return Boolean.TRUE.equals(isUserEnable(Collections.singletonList(userId)).get(userId));
	}

	public static Map<Long, Boolean> isUserEnable(List<Long> userIds) {
		Map<Long, Boolean> result = new HashMap<>();
		for (Long id : userIds) {
			result.put(id, Boolean.FALSE);
		}
		DB.query(DBRoute.base, "select fid, fenable from t_sec_user where fid in (" + in(userIds.size()) + ")",
				params(userIds), rs -> {
					while (rs.next()) {
						result.put(rs.getLong(1), "1".equals(rs.getString(2)));
					}
					return null;
				});
		return result;
	}

	/** The user's info; an empty map where there is no such user (a null id included). */
	public static Map<String, Object> getUserInfoByID(Long userId) {
		if (userId == null) {
			return new HashMap<>();
		}
		List<Map<String, Object>> users = getUserInfoByID(Collections.singletonList(userId));
		return users.isEmpty() ? new HashMap<>() : users.get(0);
	}

	/** id, number, name, username, phone, email of each user found. */
	public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
		String sql = "select fid, fnumber, ftruename, fusername, fphone, femail from t_sec_user where fid in ("
				+ in(userIds.size()) + ")";
		return DB.query(DBRoute.base, sql, params(userIds), rs -> {
			List<Map<String, Object>> users = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> user = new HashMap<>();
				user.put("id", rs.getLong("fid"));
				user.put("number", rs.getString("fnumber"));
				user.put("name", rs.getString("ftruename"));
				user.put("username", rs.getString("fusername"));
				user.put("phone", rs.getString("fphone"));
				user.put("email", rs.getString("femail"));
				users.add(user);
			}
			return users;
		});
	}

	public static List<Map<String, Object>> get(List<Long> userIds) {
		return getPosition(userIds);
	}

	/** The users with their jobs; the field list only narrows what the host loads. */
	public static List<Map<String, Object>> get(List<Long> userIds, List<String> orgIds, String[] fields) {
		return getPosition(userIds);
	}

	/**
	 * The users (id, number, name) with their jobs under "entryentity": dpt (id, name), position,
	 * superior (id) or null, isincharge, ispartjob.
	 */
	public static List<Map<String, Object>> getPosition(List<Long> userIds) {
		List<Map<String, Object>> users = getUserInfoByID(userIds);
		List<Map<String, Object>> jobs = jobs(userIds);
		for (Map<String, Object> user : users) {
			List<Map<String, Object>> entries = new ArrayList<>();
			for (Map<String, Object> job : jobs) {
				if (!job.get("userid").equals(user.get("id"))) {
					continue;
				}
				Map<String, Object> entry = new HashMap<>();
				DynamicObject dpt = new DynamicObject();
				long dptId = (Long) job.get("dptid");
				dpt.set("id", dptId);
				dpt.set("name", new LocaleString(orgName(dptId)));
				// a job row without a department (fdptid 0) has no dpt, as the host gives it
				entry.put("dpt", dptId == 0 ? null : dpt);
				entry.put("position", new LocaleString((String) job.get("position")));
				Long superiorId = (Long) job.get("superiorid");
				DynamicObject superior = null;
				if (superiorId != null) {
					superior = new DynamicObject();
					superior.set("id", superiorId);
				}
				entry.put("superior", superior);
				entry.put("isincharge", job.get("isincharge"));
				entry.put("ispartjob", job.get("ispartjob"));
				entries.add(entry);
			}
			user.put("entryentity", entries);
		}
		return users;
	}

	/** Whether one of the user's departments lies at or below the org. */
	public static boolean isUserBelongTo(Long userId, Long orgId) {
		for (Map<String, Object> job : jobs(Collections.singletonList(userId))) {
			long dpt = (Long) job.get("dptid");
			if (dpt == orgId || OrgTree.superiorsOf(dpt).contains(orgId)) {
				return true;
			}
		}
		return false;
	}

	/** The users holding each position, as objects carrying their id. */
	public static Map<Long, Set<DynamicObject>> getPeopleUnderPosition(Set<Long> positionIds) {
		Map<Long, Set<DynamicObject>> result = new HashMap<>();
		List<Long> ids = new ArrayList<>(positionIds);
		DB.query(DBRoute.base, "select fpositionid, fid from t_sec_userposition where fpositionid in (" + in(ids.size()) + ")",
				params(ids), rs -> {
					while (rs.next()) {
						DynamicObject user = new DynamicObject();
						user.set("id", rs.getLong(2));
						result.computeIfAbsent(rs.getLong(1), k -> new HashSet<>()).add(user);
					}
					return null;
				});
		return result;
	}

	/** The position name of the user's main job. */
	public static String getUserMainJob(long userId) {
		return getUserMainJob(Collections.singletonList(userId)).get(userId);
	}

	public static Map<Long, String> getUserMainJob(List<Long> userIds) {
		Map<Long, String> result = new HashMap<>();
		for (Map<String, Object> job : jobs(userIds)) {
			if (!(Boolean) job.get("ispartjob")) {
				result.putIfAbsent((Long) job.get("userid"), (String) job.get("position"));
			}
		}
		return result;
	}

	/** The users in charge of the org's department. */
	public static List<Long> getManagersOfOrg(long orgId) {
		return userIds("select fid from t_sec_userposition where fdptid = ? and fisincharge = '1' order by fid", orgId);
	}

	/** The direct superiors of the user. */
	public static List<Long> getUsersBySuperior(Long userId) {
		return superiors(userId, 0L);
	}

	private static List<Long> superiors(long userId, long orgId) {
		Set<Long> result = new LinkedHashSet<>();
		for (Map<String, Object> job : jobs(Collections.singletonList(userId))) {
			long dpt = (Long) job.get("dptid");
			if (orgId != 0 ? dpt != orgId : (Boolean) job.get("ispartjob")) {
				continue;
			}
			Long superiorId = (Long) job.get("superiorid");
			if (superiorId != null) {
				result.add(superiorId);
			} else {
				// Without a named superior the managers of the department lead, or of its parent for its own manager.
				long org = (Boolean) job.get("isincharge") ? (OrgTree.parentOf(dpt) == null ? 0L : OrgTree.parentOf(dpt)) : dpt;
				if (org != 0) {
					result.addAll(getManagersOfOrg(org));
				}
			}
		}
		result.remove(userId);
		return new ArrayList<>(result);
	}

	private static List<Long> subordinates(long userId) {
		return userIds("select fid from t_sec_userposition where fsuperiorid = ? order by fid", userId);
	}

	/** Adds the persons of the query to result and returns the host's message (empty when found). */
	public static String getPerson(long orgId, long userId, PersonQueryType queryType, List<Long> result) {
		List<Long> found = new ArrayList<>();
		switch (queryType) {
			case MANAGER_OF_ORG:
				found.addAll(getManagersOfOrg(orgId));
				break;
			case MANAGER_OF_SUPERIOR:
				found.addAll(superiors(userId, orgId));
				break;
			case MANAGER_OF_INDIRECT_SUPERIOR:
				for (Long superior : superiors(userId, orgId)) {
					found.addAll(superiors(superior, 0L));
				}
				break;
			case ALL_OF_SUBORDINATE:
				found.addAll(subordinates(userId));
				break;
			case ALL_OF_INDIRECT_SUBORDINATE:
				List<Long> queue = new ArrayList<>(subordinates(userId));
				while (!queue.isEmpty()) {
					Long id = queue.remove(0);
					if (!found.contains(id) && id != userId) {
						found.add(id);
						queue.addAll(subordinates(id));
					}
				}
				break;
			case ALL_OF_EQUATIVE:
				for (Long superior : superiors(userId, orgId)) {
					for (Long id : subordinates(superior)) {
						if (id != userId && !found.contains(id)) {
							found.add(id);
						}
					}
				}
				break;
			default:
				break;
		}
		result.addAll(found);
		return found.isEmpty() ? "no person found" : "";
	}
}
