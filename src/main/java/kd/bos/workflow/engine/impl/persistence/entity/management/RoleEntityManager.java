package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 角色数据管理接口
 */
public interface RoleEntityManager extends EntityManager<RoleEntity> {

	/**
	 * 判断用户是否属于角色中成员
	 *
	 * @param userId
	 *            用户id
	 * @param roleId
	 *            角色id
	 */
	boolean isUserBelongToRole(Long userId, Long roleId);

	/**
	 * 判断用户集合是否属于角色中成员
	 *
	 * @param userId
	 *            用户id集合
	 * @param roleId
	 *            角色id
	 */
	boolean isUsersBelongToRole(List<Long> userId, Long roleId);

	/**
	 * 判断用户是否属于角色中成员
	 *
	 * @param userId
	 *            用户id
	 * @param roleNumber
	 *            角色编码
	 */
	boolean isUserBelongToRole(Long userId, String roleNumber);

	/**
	 * Returns a list, since more than one role can match a name.
	 */
	List<RoleEntity> findRoleByName(String name);

	/**
	 * Takes a batch of user ids at once. includeSubOrg is a boxed Boolean, so it can be null.
	 */
	List<RoleEntity> findRoleByUserId(List<Long> ids, Boolean includeSubOrg);
}
