/*
 * Checks whether the organisations in the left operand belong to the organisation type id in the
 * right operand, asking the command context's OrgTypeEntityManager with view type "01". A Long is
 * checked directly. A comma-separated String or a List is checked item by item and fails at the
 * first organisation outside the type. Any other left type yields false.
 * OrgTypeCompareTypeNBTParserImpl negates this result.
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
 * 组织类型比较符【属于组织类型】
 */
public class OrgTypeCompareTypeBTParserImpl implements CompareTypeParser {
    private static Log logger = LogFactory.getLog(OrgTypeCompareTypeBTParserImpl.class);
    private static final String RIGHT = "，right：";

    @Override
    public boolean parser(Object left, Object right, TypeConverter converter) {
        logger.debug("组织属于组织类型比较符解析开始：参数left：" + left + RIGHT + right);
        boolean result = false;
        String orgViewType = "01";
        OrgTypeEntityManager orgTypeEntityManager = Context.getCommandContext().getOrgTypeEntityManager();
        if (left instanceof Long) {
            logger.debug("组织属于组织类型比较符解析开始：参数left[Long]：" + left + RIGHT + right);
            // Both ids pass through String.valueOf and Long.valueOf, so a right operand that is
            // not a decimal integer throws NumberFormatException.
            result = orgTypeEntityManager
                    .isOrgBelongToOrgType(Long.valueOf(String.valueOf(left)), Long.valueOf(String.valueOf(right)), orgViewType);
        } else if (left instanceof String) {
            logger.debug("组织属于组织类型比较符解析开始：参数left[String]：" + left + RIGHT + right);
            String orgs = String.valueOf(left);
            // Entries that WfUtils treats as empty are skipped, e.g. "10,,20" checks only 10 and
            // 20; if all are skipped, result stays false.
            if (orgs.contains(",")) {
                String[] allOrg = orgs.split(",");
                for (String oid : allOrg) {
                    if (WfUtils.isNotEmpty(oid)) {
                        result = orgTypeEntityManager
                                .isOrgBelongToOrgType(Long.valueOf(String.valueOf(oid)), Long.valueOf(String.valueOf(right)), orgViewType);
                        if (!result) {
                            // Returns at the first organisation outside the type, so later ids go
                            // unchecked.
                            return result;
                        }
                    }
                }
            } else {
                // An empty string yields false without calling the manager.
                if (WfUtils.isEmpty(orgs)) {
                    return Boolean.FALSE;
                }
                result =
                        orgTypeEntityManager.isOrgBelongToOrgType(Long.valueOf(orgs), Long.valueOf(String.valueOf(right)), orgViewType);
            }
        } else if (left instanceof List) {
            // Each element is converted through its string form; the loop stops at the first
            // false, and an empty list leaves result false.
            List<Object> ids = (List<Object>) left;
            for (Object id : ids) {
                logger.debug("组织属于组织类型比较符解析开始：参数left[List]：" + id + RIGHT + right);
                result =
                        orgTypeEntityManager.isOrgBelongToOrgType(Long.valueOf(String.valueOf(id)), Long.valueOf(String.valueOf(right)), orgViewType);
                if (!result)
                    break;
            }
        }
        return result;
    }
}
