/*
 * Resolves users to the ids of their managers for workflow conditions. The input is first
 * normalized into a list of user ids from a Long, a comma-separated String, a user record, a
 * collection of records, or a List of records or collections. Then getManager is called once per
 * id, and all returned ids are joined into one comma-separated string. Subclasses override only
 * getManager to pick another relation. Null input gives null, an empty List gives an empty string,
 * and an unsupported type or an unparsable id raises a condition-parse error.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 直接负责人
 *
 */
public class UserManagerImpl implements IExtExpressionParse {
    /**
     * Created from getClass(), so a subclass logs under its own class name, and subclasses reuse
     * it in their getManager.
     */
    protected Log log = LogFactory.getLog(this.getClass());

    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        if (param == null) {
            return null;
        }
        List<Long> userId = new ArrayList<>();
        if (param instanceof Long) {
            userId.add((Long) param);
        } else if (param instanceof DynamicObject) {
            DynamicObject dynObj = (DynamicObject) param;
            Long val = dynObj.getLong("id");
            // Records without a usable id are skipped, so the final result may be empty rather
            // than an error.
            if (WfUtils.isNotEmpty(val)) {
                userId.add(val);
            } else {
                log.debug("no userId in dynamicObject");
            }
        } else if (param instanceof DynamicObjectCollection) {
            DynamicObjectCollection users = (DynamicObjectCollection) param;
            for (int i = 0; i < users.size(); i++) {
                Long tmp = users.get(i).getLong("id");
                if (WfUtils.isNotEmpty(tmp)) {
                    userId.add(tmp);
                }
            }
        } else if (param instanceof String) {
            if (WfUtils.isNotEmptyString(param)) {
                try {
                    String paramStr = param.toString();
                    if (paramStr.contains(",")) {
                        String[] uidArr = paramStr.split(",");
                        for (int i = 0; i < uidArr.length; i++) {
                            // Empty pieces between commas are skipped, but a piece with spaces
                            // such as " 2" fails Long.valueOf and ends in the catch.
                            if (WfUtils.isNotEmpty(uidArr[i])) {
                                userId.add(Long.valueOf(uidArr[i]));
                            }
                        }
                    } else {
                        Long uid = Long.valueOf(paramStr);
                        userId.add(uid);
                    }
                } catch (Exception e) {
                    // The raw parameter is formatted into the localized message, so the error
                    // shows exactly what was passed.
                    StringBuilder s = new StringBuilder();
                    s.append(String.format(ResManager.loadKDString("属于工作流条件解析错误，传入用户ID不能转化为正确的Long类型，请检查，param：%s。", "UserManagerImpl_1", "bos-wf-engine", new Object[0]), param));
                    throw new KDException(WFErrorCode.conditionParseError(), new Object[]{s});
                }
            }
        } else if (param instanceof List) {
            if (((List<?>) param).isEmpty()) {
                // An empty List returns an empty string here, unlike null input, which returns
                // null.
                return "";
            }
            // Only the first element's type chooses the loop, and a List of any other element type
            // adds no ids.
            if (((List<?>) param).get(0) instanceof DynamicObject) {
                for (DynamicObject d : (List<DynamicObject>) param) {
                    Long tmp = d.getLong("id");
                    if (WfUtils.isNotEmpty(tmp)) {
                        userId.add(tmp);
                    }
                }
            } else if (((List<?>) param).get(0) instanceof DynamicObjectCollection) {
                for (DynamicObjectCollection collection : (List<DynamicObjectCollection>) param) {
                    for (DynamicObject d : collection) {
                        Long tmp = d.getLong("id");
                        if (WfUtils.isNotEmpty(tmp)) {
                            userId.add(tmp);
                        }
                    }
                }
            }
        } else {
            throw new KDException(WFErrorCode.conditionParseError(), new Object[]{ResManager.loadKDString("属于工作流条件解析错误，参数类型错误，请检查。", "UserManagerImpl_2", "bos-wf-engine", new Object[0])});
        }
        //查询每个userId对应的负责人
        List<Long> ret = new ArrayList<>();
        if (userId.size() > 0) {

            for (Long id : userId) {
                // Duplicates are kept: if two users both have manager 5, ret holds 5 twice.
                List<Long> userIds = getManager(id);
                if (userIds.size() > 0) {
                    ret.addAll(userIds);
                }
            }

        }
        String o = WfUtils.listToString(ret, ",");
        log.debug(String.format("lastResult:[%s]", o));
        return o;
    }

    /**
     * Default lookup for the direct superior's manager. The helper fills userIds in place, and its
     * returned string is only logged, not checked.
     */
    protected List<Long> getManager(Long id) {
        List<Long> userIds = new ArrayList<>();
        String resultForHelper = UserServiceHelper.getPerson(0L, id, PersonQueryType.MANAGER_OF_SUPERIOR, userIds);
        log.debug(String.format("user direct manager resultForHelper[%s]:userId[%s],ret[%s]", resultForHelper, id, WfUtils.listToString(userIds, ",")));
        return userIds;
    }
}
