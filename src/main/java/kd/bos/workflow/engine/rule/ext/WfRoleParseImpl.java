/*
 * Maps users to their workflow role ids for condition evaluation. It gathers user ids from a Long,
 * a comma-separated String, a user record, a collection of records, or a List of records or
 * collections. It then passes the whole list in a single call to OrgRelationUtil.getWfRoleIdByUids
 * with the flag set to true. Null input and an empty List give null, while an unsupported type or
 * an unparsable id raises a condition-parse error.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 获取用户对应的工作流角色
 *
 */
public class WfRoleParseImpl implements IExtExpressionParse {
    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        if (param == null) {
            return null;
        }
        // Sized for the single-user case and grows as more ids are added.
        List<Long> userIds = new ArrayList<>(1);
        if (param instanceof Long) {
            userIds.add((Long) param);
        } else if (param instanceof DynamicObject) {
            // Ids read from records are added as read, with no emptiness check, unlike the manager
            // parser.
            userIds.add(((DynamicObject) param).getLong("id"));
        } else if (param instanceof DynamicObjectCollection) {
            DynamicObjectCollection users = (DynamicObjectCollection) param;
            users.forEach(user -> userIds.add(user.getLong("id")));
        } else if (param instanceof String) {
            if (WfUtils.isNotEmptyString(param)) {
                try {
                    String paramStr = param.toString();
                    if (paramStr.contains(",")) {
                        String[] uidArr = paramStr.split(",");
                        for (int i = 0; i < uidArr.length; i++) {
                            // Blank pieces between commas are skipped, so "3,,4" yields ids 3 and
                            // 4.
                            if (WfUtils.isNotEmpty(uidArr[i])) {
                                userIds.add(Long.valueOf(uidArr[i]));
                            }
                        }
                    } else {
                        userIds.add(Long.valueOf(paramStr));
                    }
                } catch (Exception e) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(ResManager.loadKDString("属于工作流条件解析错误，传入用户id不能转化为正确的Long类型，请检查,param:", "WfRoleParseImpl_1", "bos-wf-engine", new Object[0]))
                            .append(param);
                    throw new KDException(WFErrorCode.conditionParseError(), new Object[]{sb});
                }
            }
        } else if (param instanceof List) {
            if (((List<?>) param).isEmpty()) {
                return null;
            }
            // The first element's type decides how the List is read; any other element type leaves
            // userIds empty.
            if (((List<?>) param).get(0) instanceof DynamicObject) {
                for (DynamicObject d : (List<DynamicObject>) param) {
                    userIds.add(d.getLong("id"));
                }
            } else if (((List<?>) param).get(0) instanceof DynamicObjectCollection) {
                for (DynamicObjectCollection collection : (List<DynamicObjectCollection>) param) {
                    for (DynamicObject obj : collection) {
                        userIds.add(obj.getLong("id"));
                    }
                }
            }
        } else {
            throw new KDException(WFErrorCode.conditionParseError(),
                    new Object[]{ResManager.loadKDString("属于工作流条件解析错误，参数类型错误，请检查。", "WfRoleParseImpl_2", "bos-wf-engine", new Object[0])});
        }

        // An empty id list still reaches this call, for example from "" or from ",", which splits
        // into no pieces.
        return OrgRelationUtil.getWfRoleIdByUids(userIds, Boolean.TRUE);
    }
}
