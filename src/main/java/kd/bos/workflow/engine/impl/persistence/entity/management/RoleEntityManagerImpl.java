/*
 * Answers role membership questions for workflow users. Membership is read with raw SQL from
 * t_wf_roleentry through queryRoleIds, which collects the fid column, while role records are
 * loaded through the base manager's filters. The number-based and multi-user checks reduce to the
 * single user-and-role check. findRoleByUserId merges each user's role ids before running one in
 * query.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 工作流角色管理类（实体 wf_role，成员分录 roleentry 存于 t_wf_roleentry）
 */
public class RoleEntityManagerImpl extends AbstractEntityManager<RoleEntity> implements RoleEntityManager {

	/**
	 * Key passed to DB.queryDataSet for every membership query run here.
	 */
	private static final String ALGOKEY = "wf.RoleEntityManagerImpl";

	public RoleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public String getEntityName() {
		return "wf_role";
	}

	@Override
	public Class<? extends RoleEntity> getManagedEntityClass() {
		return RoleEntityImpl.class;
	}

	@Override
	public String getSelectFields() {
		return "id,number,name,orgUnit,manager,description,useCount,roledimension,roleType,includadminsub,param,roleentry";
	}

	@Override
	public boolean isUserBelongToRole(Long userId, Long roleId) {
		// If WfUtils.isEmpty reports either id as empty, the user is not a member, and the
		// database is not touched.
		if (WfUtils.isEmpty(userId) || WfUtils.isEmpty(roleId)) {
			return false;
		}
		// Any entry row for this role and user counts as membership.
		return !queryRoleIds("select fid from t_wf_roleentry where fid = ? and fuser = ?", new Object[] { roleId, userId })
				.isEmpty();
	}

	@Override
	public boolean isUsersBelongToRole(List<Long> userIds, Long roleId) {
		// A null or empty list means no member. Otherwise the method returns true at the first
		// user who belongs, so later users are not queried.
		if (WfUtils.isEmptyForCollection(userIds)) {
			return false;
		}
		for (Long userId : userIds) {
			if (isUserBelongToRole(userId, roleId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isUserBelongToRole(Long userId, String roleNumber) {
		// Only id and number are loaded; an unknown number gives a null role and so false.
		RoleEntity role = findOneByCondition(new QFilter[] { new QFilter("number", "=", roleNumber) }, "id,number", null);
		return role != null && isUserBelongToRole(userId, role.getId());
	}

	@Override
	public List<RoleEntity> findRoleByName(String name) {
		// Names need not be unique, so several roles may come back.
		return findByQueryFilters(new QFilter[] { new QFilter("name", "=", name) });
	}

	/**
	 * 用户作为成员所在的角色；includeSubOrg 不影响成员的判断
	 */
	@Override
	public List<RoleEntity> findRoleByUserId(List<Long> ids, Boolean includeSubOrg) {
		if (WfUtils.isEmptyForCollection(ids)) {
			return Collections.emptyList();
		}
		List<Long> roleIds = new ArrayList<Long>();
		for (Long userId : ids) {
			// Runs one query per user and skips ids already seen, so a role shared by two users
			// appears once, in first-seen order.
			for (Long roleId : queryRoleIds("select distinct fid from t_wf_roleentry where fuser = ?", new Object[] { userId })) {
				if (!roleIds.contains(roleId)) {
					roleIds.add(roleId);
				}
			}
		}
		// With no memberships at all, an empty list is returned before any in filter is built.
		if (roleIds.isEmpty()) {
			return Collections.emptyList();
		}
		return findByQueryFilters(new QFilter[] { new QFilter("id", "in", roleIds) });
	}

	private List<Long> queryRoleIds(String sql, Object[] params) {
		List<Long> roleIds = new ArrayList<Long>();
		// try-with-resources closes the DataSet after iteration, also when reading a row throws.
		try (DataSet ds = DB.queryDataSet(ALGOKEY, DBRoute.workflow, sql, params)) {
			for (Row row : ds) {
				roleIds.add(row.getLong("fid"));
			}
		}
		return roleIds;
	}
}
