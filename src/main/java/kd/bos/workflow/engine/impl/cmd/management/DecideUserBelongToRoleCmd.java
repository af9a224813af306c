/*
 * Reports whether a user belongs to the role with the given number: an empty user id or role
 * number gives false, and otherwise the role entity manager decides.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 判断用户是否属于某一角色
 */
public class DecideUserBelongToRoleCmd implements Command<Boolean>, Serializable {

	private static final long serialVersionUID = 8493483818589831409L;
	private Long userId;
	private String roleNumber;

	public DecideUserBelongToRoleCmd(Long userId, String roleNumber) {
		this.userId = userId;
		this.roleNumber = roleNumber;
	}

	@Override
	public Boolean execute(CommandContext commandContext) {
		if(WfUtils.isEmpty(userId) || WfUtils.isEmptyString(roleNumber)){
			return Boolean.FALSE;
		}
		return commandContext.getRoleEntityManager().isUserBelongToRole(userId,roleNumber);
	}

}
