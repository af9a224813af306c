/*
 * Decides whether one or more users belong to a workflow role for a role comparison in
 * expressions. The left operand supplies user ids and the right operand supplies the role id. The
 * role manager comes from the current command context, so parser depends on one being available. A
 * single id is checked with isUserBelongToRole. A comma-separated string or a list is converted to
 * Long ids and checked in one isUsersBelongToRole call.
 */
package kd.bos.workflow.engine.impl.el.comparetype;

import de.odysseus.el.misc.TypeConverter;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntityManager;

public class WfRoleCompareTypeParserImpl implements CompareTypeParser {

    private static Log logger = LogFactory.getLog(WfRoleCompareTypeParserImpl.class);

    private static final String RIGHT = "，right：";

    @Override
    public boolean parser(Object left, Object right, TypeConverter converter){

        logger.debug("属于工作流角色比较符解析开始：参数left：" + left + RIGHT + right);
        boolean result = false;

        RoleEntityManager roleEntityManager = Context.getCommandContext().getRoleEntityManager();
        // A left operand of any type other than Long, String or List falls through and leaves the
        // result false.
        if (left instanceof Long){
            logger.debug("属于工作流角色比较符解析开始：参数left[Long]：" + left + RIGHT + right);
            // Both operands pass through String.valueOf and Long.valueOf, so a right operand that
            // is not a decimal integer, including null, raises NumberFormatException.
            result = roleEntityManager.isUserBelongToRole(Long.valueOf(String.valueOf(left)), Long.valueOf(String.valueOf(right)));
        }else if (left instanceof String){
            logger.debug("属于工作流角色比较符解析开始：参数left[String]：" + left + RIGHT + right);
            String users = String.valueOf(left);
            // A comma means several user ids, e.g. "10,20" becomes [10, 20] and is checked against
            // the role in one call.
            if (users.contains(",")){
                String[] allUser = users.split(",");
                List<Long> collect = Arrays.stream(allUser).mapToLong(WfUtils::getLongValueFromObj).boxed().collect(Collectors.toList());
                result = roleEntityManager.isUsersBelongToRole(collect,WfUtils.getLongValueFromObj(right));
            }else{
                // The emptiness check applies only to a single id, and returning early avoids
                // Long.valueOf on an empty string.
                if(WfUtils.isEmpty(users)){
                    return false;
                }
                result = roleEntityManager.isUserBelongToRole(Long.valueOf(users), Long.valueOf(String.valueOf(right)));
            }
        }else if (left instanceof List){
            // Unchecked cast: each element is converted with WfUtils.getLongValueFromObj, so the
            // elements need not be Long themselves.
            List<Object> r = (List<Object>) left;
            logger.debug("属于工作流角色比较符解析开始：参数left[List]：" + WfUtils.listToString(r, ",") + RIGHT + right);
            List<Long> collect = r.stream().mapToLong(WfUtils::getLongValueFromObj).boxed().collect(Collectors.toList());
            result = roleEntityManager.isUsersBelongToRole(collect,WfUtils.getLongValueFromObj(right));
        }
        return result;
    }

}
