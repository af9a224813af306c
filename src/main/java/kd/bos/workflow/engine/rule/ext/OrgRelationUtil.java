/*
 * Helpers for workflow rules that look up organization and role relations. getBSOrgIdsByOrgId
 * walks from an organization up through its ancestors in the default view of one organization
 * function, using the '!'-separated long number of its structure row, and getSubValue builds each
 * ancestor prefix. The two role methods read workflow role ids for users through the role entity
 * manager of the current command context, so they need an active command context.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;

/**
 * 处理业务组织相关工具类
 */
public class OrgRelationUtil {
	/**
	 * 查找指定组织所在的业务组织关系表的栈结构
	 * @param orgId            组织ID
	 * @param orgFunction      组织功能
	 */
	@Deprecated
	 public static Set<String> getBSOrgIdsByOrgId(Long orgId, String orgFunction) {
		Set<String> orgIds = new HashSet<>();
		String selectFields = "id, org.id orgId, longnumber";
		QFilter viewFilter = new QFilter("view.treetype", "=", orgFunction);
		QFilter isDefaultViewFilter = new QFilter("view.isdefault", "=", "1");
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter[] filters = new QFilter[] {viewFilter, isDefaultViewFilter, orgFilter};

		DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org_structure",
				selectFields, filters);
		// Anything other than exactly one structure row, including none, yields an empty set.
		if (orgCollection != null && orgCollection.size() == 1) {
			String longnumber = orgCollection.get(0).getString("longnumber");
			List<String> inVal = new ArrayList<>();
			if (WfUtils.isEmpty(longnumber)) {
				return orgIds;
			}

			// For longnumber "A!B!C" the loop adds "A!B!C", "A!B" and "A", that is the node itself
			// and every ancestor.
			if (longnumber.contains("!")) {
				String [] numArr = longnumber.split("!");
				for (int i = numArr.length - 1; i >= 0; i--) {
					inVal.add(getSubValue(i, numArr));
				}
			} else {
				inVal.add(longnumber);
			}
			// The second query keeps the same view filters and matches every prefix at once; the
			// set drops duplicate org ids.
			QFilter inFilter = new QFilter("longnumber", "in", inVal);
			filters  = new QFilter[] {viewFilter, isDefaultViewFilter, inFilter};
			DynamicObjectCollection orgIdCollection = QueryServiceHelper.query("bos_org_structure",
					selectFields, filters);
			Iterator<DynamicObject> iter = orgIdCollection.iterator();
			while (iter.hasNext()) {
				DynamicObject obj = iter.next();
				orgIds.add(obj.get("orgId") + "");
			}
		}

		return orgIds;
	}

	/**
	 * Joins numArr[0..i] with '!'; for i = 1 and {"A","B","C"} the builder holds "A!B!", and "A!B"
	 * is returned.
	 */
	private static String getSubValue(int i, String[] numArr) {
		StringBuilder sb = new StringBuilder();
		String s = "";
		for (int j = 0; j <= i; j++) {
			sb.append(numArr[j]).append('!');
		}

		if (sb.toString().endsWith("!")) {
			s = sb.substring(0, sb.length() - 1);
		}
		return s;
	}

	/**
	 * Returns null when the user belongs to no role.
	 */
	public static String getWfRoleIdByUid(Long uid) {
		String roleIds = null;
		RoleEntityManager roleEntityManager = Context.getCommandContext().getRoleEntityManager();
		QFilter uidFilter = new QFilter("roleentry.user", "=", uid);
		List<RoleEntity> roles = roleEntityManager.findByQueryFilters(new QFilter[]{uidFilter});
		StringBuilder rolesSB = new StringBuilder();
		if (roles != null && !roles.isEmpty()) {
			for (RoleEntity r : roles) {
				if (WfUtils.isNotEmpty(r.getId())) {
					rolesSB.append(',').append(r.getId());
				}
			}
		}
		// Each id gets a leading comma and the first comma is cut off, so roles 11 and 12 give
		// "11,12".
		if (rolesSB.length() > 1) {
			roleIds = rolesSB.substring(1);
		}
		return roleIds;
	}

	public static String getWfRoleIdByUids(List<Long> userIds, Boolean includePositionRole) {
		StringJoiner roleIds = new StringJoiner(",");
		RoleEntityManager roleEntityManager = Context.getCommandContext().getRoleEntityManager();
		// includePositionRole is passed to the manager unchanged.
		List<RoleEntity> roles = roleEntityManager.findRoleByUserId(userIds,includePositionRole);
		roles.stream().filter(r->WfUtils.isNotEmpty(r.getId())).forEach(role->roleIds.add(role.getId().toString()));
		// Unlike getWfRoleIdByUid, when no role matches this returns an empty string, not null.
		return roleIds.toString();
	}
}
