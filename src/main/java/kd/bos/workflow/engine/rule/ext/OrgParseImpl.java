/*
 * Turns users, given as a Long id, a user DynamicObject, a collection or list of them, or a
 * comma-separated id string, into the ids of the organizations above each user's main job.
 * parseExpression picks a branch by the runtime type of param, pulls out each user id and calls
 * getOrgIdsByUid once per user, then joins the per-user results with commas. getOrgIdsByUid asks
 * OrgUnitServiceHelper for the superior organizations and returns them sorted as one
 * comma-separated string, or null when there are none.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.org.model.OrgQueryType;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 *
 * 解析组织关系表达式的实现类。该组织是逐级向上汇报的组织关系。<br>
 * 参数列表：
 * <p>
 * Long：不定长的用户id变量
 * <p>
 * DynamicObject: 单个动态对象，取其id作为用户id。
 * <p>
 * DynamicObjectCollection: 动态对象集合，取各对象的id作为用户id。
 * <p>
 * 返回类型：String
 */
public class OrgParseImpl implements IExtExpressionParse {

    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        // Stays null when no user yields any organization ids, so callers get null rather than an
        // empty string.
        Object result = null;
        if (param instanceof Long) {
            Long uid = (Long)param;
            result = getOrgIdsByUid(uid);
        } else if (param instanceof DynamicObject) {
            DynamicObject dynObj =  (DynamicObject)param;
            Long uid = dynObj.getLong("id");
            result = getOrgIdsByUid(uid);
        } else if (param instanceof DynamicObjectCollection) {
            DynamicObjectCollection users = (DynamicObjectCollection)param;
            // Each non-empty part gets a leading comma, and the first comma is cut off afterwards;
            // for parts "10,20" and "30" the builder holds ",10,20,30" and the result is
            // "10,20,30". Users without organizations add nothing.
            StringBuilder sb = new StringBuilder();
            for(int i = 0; i< users.size(); i++){
                String orgIds = getOrgIdsByUid(users.get(i).getLong("id"));
                if(WfUtils.isNotEmpty(orgIds)){
                    sb.append(",").append(orgIds);
                }
            }
            if(sb.length() > 1){
                result = sb.substring(1);
            }
        } else if (param instanceof String) {
            if (WfUtils.isNotEmptyString(param)) {
                try {
                    // For "5,,7" the split gives "5", "" and "7"; the empty piece is skipped and
                    // users 5 and 7 are looked up.
                    if (param.toString().contains(",")) {
                        String[] uidArr = param.toString().split(",");
                        for (int i = 0; i < uidArr.length; i++) {
                            if (WfUtils.isNotEmpty(uidArr[i])) {
                                String t = getOrgIdsByUid(Long.parseLong(uidArr[i]));
                                // The first part found starts the result, and each later non-empty
                                // part is appended after a comma.
                                if (WfUtils.isNotEmptyString(result) && WfUtils.isNotEmpty(t)) {
                                    result = result + "," + t;
                                } else if (!WfUtils.isNotEmptyString(result)) {
                                    result = t;
                                }
                            }
                        }

                    } else {
                        Long uid = Long.parseLong(param.toString());
                        result = getOrgIdsByUid(uid);
                    }
                }catch(Exception e){
                    throw new KDException(WFErrorCode.conditionParseError(), new Object[]{ResManager.loadKDString("属于组织条件解析错误，传入用户ID不能转化为正确的Long类型，请检查。","OrgParseImpl_1", "bos-wf-engine",new Object[0])});
                }
            }
        } else if(param instanceof List){
            // An empty list gives null before any element is inspected.
            if(((List)param).isEmpty()){
                return null;
            }
            // Only the first element decides how the whole list is read; if the first element is
            // neither type, the result stays null.
            if(((List)param).get(0) instanceof DynamicObject) {
                StringBuilder sb = new StringBuilder();
                for(DynamicObject d: (List<DynamicObject>)param){
                    String orgIds = getOrgIdsByUid(d.getLong("id"));
                    if(WfUtils.isNotEmpty(orgIds)){
                        sb.append(",").append(orgIds);
                    }
                }
                if(sb.length() > 1){
                    result = sb.substring(1);
                }
            } else if(((List)param).get(0) instanceof DynamicObjectCollection){
                StringBuilder sb = new StringBuilder();
                for(DynamicObjectCollection d: (List<DynamicObjectCollection>)param){
                    for(DynamicObject i: d){
                        String orgIds = getOrgIdsByUid(i.getLong("id"));
                        if(WfUtils.isNotEmpty(orgIds)){
                            sb.append(",").append(orgIds);
                        }
                    }
                }
                if(sb.length() > 1){
                    result = sb.substring(1);
                }
            }
        }else {
            // Any other type, including a null param, fails every instanceof check above and is
            // rejected with a condition parse error.
            throw new KDException(WFErrorCode.conditionParseError(),
                    new Object[]{ResManager.loadKDString("属于组织条件解析错误，参数类型错误，请检查。", "OrgParseImpl_2", "bos-wf-engine", new Object[0])});
        }
        return result;
    }

    /**
     * 通过用户主任职，获得组织id
     */
    private String getOrgIdsByUid(Long uid){
        String orgIds = null;
        List<Long> resultList = new ArrayList<>();
        // Passed to getOrg as the org id argument; the method reads the ids found from resultList
        // after the call.
        Long orgId = 0L;
        OrgUnitServiceHelper.getOrg(orgId, uid, OrgQueryType.SUPERIOR_OF_USER_MAIN_JOB, resultList);

        // An ascending numeric sort gives the same string for the same set of organizations; for
        // example 30, 10, 20 becomes "10,20,30".
        resultList.sort(new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                return Long.compare(o1, o2);
            }

        });

        StringBuilder sb = new StringBuilder();
        for(Long i: resultList){
            sb.append(i).append(',');
        }
        // With no organizations the builder is empty and null is returned; otherwise the trailing
        // comma is dropped.
        if(sb.length() > 0) {
            orgIds = sb.substring(0, sb.length() - 1);
        }
        return orgIds;
    }
}
