/*
 * Checks whether the users in the left operand belong to the organisation type id in the right
 * operand, asking the command context's OrgTypeEntityManager per user id. A Long is checked once.
 * A comma-separated String or a List is checked item by item and stops at the first user outside
 * the type. Any other left type yields false. OrgTypeCompareTypeNBTUParserImpl negates this
 * result.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.OrgTypeEntityManager;

/**
 * 组织类型比较符【人员属于组织类型】
 */
public class OrgTypeCompareTypeBTUParserImpl implements CompareTypeParser {
    private static Log logger = LogFactory.getLog(OrgTypeCompareTypeBTUParserImpl.class);
    private static final String RIGHT = "，right：";

    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        logger.debug("人员属于组织类型比较符解析开始：参数left：" + left + RIGHT + right);
        Boolean result = Boolean.FALSE;
        OrgTypeEntityManager orgTypeEntityManager = Context.getCommandContext().getOrgTypeEntityManager();
        if (left instanceof Long) {
            logger.debug("人员属于组织类型比较符解析开始：参数left[Long]：" + left + RIGHT + right);
            // Both ids are parsed through their string form, so a non-numeric right operand throws
            // NumberFormatException.
            result = orgTypeEntityManager.isUserBelongToOrgType(Long.valueOf(String.valueOf(left)), Long.valueOf(String.valueOf(right)));
        } else if (left instanceof String) {
            logger.debug("人员属于组织类型比较符解析开始：参数left[String]：" + left + RIGHT + right);
            String users = String.valueOf(left);
            // Entries WfUtils treats as empty are skipped, and the loop breaks at the first
            // failure; e.g. "1,2" where user 1 fails gives false without checking 2.
            if (users.contains(",")) {
                String[] allUser = users.split(",");
                for (String uid : allUser) {
                    if (WfUtils.isNotEmpty(uid)) {
                        result = orgTypeEntityManager
                                .isUserBelongToOrgType(Long.valueOf(String.valueOf(uid)), Long.valueOf(String.valueOf(right)));
                        if (!result) {
                            break;
                        }
                    }
                }
            } else {
                // An empty string yields false without calling the manager.
                if (WfUtils.isEmpty(users)) {
                    return Boolean.FALSE;
                }
                result = orgTypeEntityManager.isUserBelongToOrgType(Long.valueOf(users), Long.valueOf(String.valueOf(right)));
            }
        } else if (left instanceof List) {
            // Elements are converted through their string form; an empty list leaves result false,
            // and the loop ends at the first user outside the type.
            List<Object> ids = (List<Object>) left;
            for (Object id : ids) {
                logger.debug("人员属于组织类型比较符解析开始：参数left[List]：" + id + RIGHT + right);
                result = orgTypeEntityManager.isUserBelongToOrgType(Long.valueOf(String.valueOf(id)), Long.valueOf(String.valueOf(right)));
                if (!result)
                    break;
            }
        }
        return result;
    }
}
