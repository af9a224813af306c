/*
 * Reuses the direct-manager parser's input handling unchanged and only replaces the lookup. For
 * each user id, it asks the user service for the manager of the indirect superior, which fills the
 * passed list, and logs the helper's return string together with the ids found.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;

/**
 * 间接负责人
 *
 */
public class UserIndirectManager extends UserManagerImpl {
    @Override
    protected List<Long> getManager(Long id) {
        List<Long> userIds = new ArrayList<>();
        String resultForHelper = UserServiceHelper.getPerson(0L, id, PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR, userIds);
        log.debug(String.format("user indirect manager resultForHelper[%s]:userId[%s],ret[%s]", resultForHelper, id, WfUtils.listToString(userIds, ",")));
        return userIds;
    }
}
