/*
 * Resolves one or more organizations to the workflow roles of their managers. The parameter is
 * first normalized into a list of org ids, each org's managers are fetched through
 * UserServiceHelper, and each manager's user id is mapped to a workflow role id through
 * OrgRelationUtil. The non-empty role ids come back as one comma-separated string. Unsupported
 * parameter types raise a KDException, while a null parameter or an empty List returns null.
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
 * 组织负责人工作流角色解析
 *
 */
public class ManagerRoleImpl implements IExtExpressionParse {

    private Log log = LogFactory.getLog(this.getClass());

    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        // Only null returns null here; an empty string passes through with no org ids and ends as
        // an empty result string.
        if (param == null) {
            return null;
        }

        List<Long> orgIds = new ArrayList<Long>();
        if (param instanceof Long) {
            Long orgId = (Long) param;
            orgIds.add(orgId);
        } else if (param instanceof DynamicObject) {
            DynamicObject dynObj = (DynamicObject) param;
            Long orgId = dynObj.getLong("id");
            orgIds.add(orgId);
        } else if (param instanceof String) {
            // 组织ID有多个的
            if (WfUtils.isNotEmptyString(param)) {
                try {
                    // Comma-separated input such as "10,,20" yields ids 10 and 20; any non-numeric
                    // piece aborts with a KDException whose message quotes the whole parameter.
                    if (param.toString().contains(",")) {
                        String[] oidArr = param.toString().split(",");
                        for (int i = 0; i < oidArr.length; i++) {
                            if (WfUtils.isNotEmpty(oidArr[i])) {
                                orgIds.add(Long.parseLong(oidArr[i]));
                            }
                        }
                    } else {
                        Long orgId = Long.valueOf((String) param);
                        orgIds.add(orgId);
                    }
                } catch (Exception e) {
                    throw new KDException(WFErrorCode.conditionParseError(),
                            String.format(ResManager.loadKDString("负责人工作流角色解析错误，传入组织ID“%s”不能转化为正确的Long类型，请检查。", "ManagerRoleImpl_3", "bos-wf-engine", new Object[0]), param));
                }
            }
        } else if (param instanceof DynamicObjectCollection) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) param;
            if (orgs != null) {
                for (int i = 0; i < orgs.size(); i++) {
                    orgIds.add(orgs.get(i).getLong("id"));
                }
            }
        } else if (param instanceof List) {
            if (((List<?>) param).isEmpty()) {
                return null;
            }
            // Only the first element picks the branch; a first element of another type leaves the
            // id list empty and the result is an empty string.
            if (((List<?>) param).get(0) instanceof DynamicObject) {
                @SuppressWarnings("unchecked")
                List<DynamicObject> orgs = (List<DynamicObject>) param;
                for (DynamicObject d : orgs) {
                    orgIds.add(d.getLong("id"));
                }
            } else if (((List<?>) param).get(0) instanceof DynamicObjectCollection) {
                @SuppressWarnings("unchecked")
                List<DynamicObjectCollection> collections = (List<DynamicObjectCollection>) param;
                for (DynamicObjectCollection collection : collections) {
                    for (DynamicObject i : collection) {
                        orgIds.add(i.getLong("id"));
                    }
                }
            }
        } else {
            throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString("无法解析组织ID。参数类型错误，请检查。", "ManagerRoleImpl_1", "bos-wf-engine", new Object[0]));
        }


        String resultForHelper = "";
        List<Long> userIds = new ArrayList<>();
        if (!orgIds.isEmpty()) {
            for (Long orgId : orgIds) {
                List<Long> ud = new ArrayList<>();
                // getPerson fills ud with the managers of one org; resultForHelper keeps only the
                // last org's return value and is used only in the debug log.
                resultForHelper = UserServiceHelper.getPerson(orgId, 0, PersonQueryType.MANAGER_OF_ORG, ud);
                if (!ud.isEmpty()) {
                    userIds.addAll(ud);
                }
            }
        }

        String role, ret = "";
        StringBuilder result = new StringBuilder();
        if (!userIds.isEmpty()) {
            for (Long id : userIds) {
                // Managers without a workflow role are skipped; a manager reached through several
                // orgs adds their role once per org.
                role = OrgRelationUtil.getWfRoleIdByUid(id);
                if (WfUtils.isNotEmpty(role)) {
                    result.append(role).append(",");
                }
            }

            // The trailing comma is trimmed, so roles 3 and 8 give "3,8"; if no role was found ret
            // stays an empty string.
            if (result.length() > 1 && result.toString().endsWith(",")) {
                ret = result.substring(0, result.length() - 1);
            }

        }

        // The debug line records the last helper result, the org ids, the manager ids and the
        // returned roles together for tracing one call.
        log.debug(String.format("ManagerRoleImpl resultForHelper[%s]:orgId[%s],userIds[%s],ret[%s]", resultForHelper, WfUtils.listToString(orgIds, ","), WfUtils.listToString(userIds, ","), ret));

        return ret;

    }

}
