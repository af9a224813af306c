/*
 * Resolves one or more organizations to the user ids of their managers and returns them as a
 * comma-separated string. Accepted parameters are a Long, a DynamicObject, a
 * DynamicObjectCollection, a comma-separated id string, or a List of DynamicObjects or
 * collections; other types raise a KDException. Each org's managers are fetched through
 * UserServiceHelper.getPerson and the collected ids are joined with WfUtils.listToString.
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
 * 组织负责人节点人员解析
 *
 */
public class OrgManagerImpl implements IExtExpressionParse {

    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        Log log = LogFactory.getLog(this.getClass());
        // Null returns null, and an empty List returns null below; an empty string only leaves the
        // org id list empty.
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
                    // Blank pieces between commas are skipped, so "10,,20" gives ids 10 and 20; a
                    // non-numeric piece throws a KDException quoting the whole parameter, under
                    // the ManagerRoleImpl_3 message key.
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
            // Only the first element decides how the list is cast; an unrecognized first element
            // adds no ids.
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
            throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString("无法解析组织ID，参数类型错误，请检查。", "OrgManagerImpl_1", "bos-wf-engine", new Object[0]));
        }

        String resultForHelper = "";
        List<Long> userIds = new ArrayList<>();
        if (!orgIds.isEmpty()) {
            for (Long orgId : orgIds) {
                List<Long> ud = new ArrayList<>();
                // resultForHelper ends up holding only the last org's return value and is used
                // only in the debug log.
                resultForHelper = UserServiceHelper.getPerson(orgId, 0, PersonQueryType.MANAGER_OF_ORG, ud);
                if (!ud.isEmpty()) {
                    userIds.addAll(ud);
                }
            }
        }

        // userIds keeps a manager once for each org that lists them, in org order, so shared
        // managers repeat in the string.
        String ret = WfUtils.listToString(userIds, ",");
        log.debug(String.format("OrgManagerImpl resultForHelper[%s]:orgId[%s],ret[%s]", resultForHelper, WfUtils.listToString(orgIds, ","), ret));

        return ret;
    }

}
