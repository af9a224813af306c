/*
 * Turns a condition parameter into a list of organization ids and hands that list to a subclass
 * hook, returning whatever the hook builds. Accepted inputs are a Long, a DynamicObject, a
 * DynamicObjectCollection, a comma-separated id string, or a List of DynamicObjects or of
 * DynamicObjectCollections; any other type raises a KDException. Subclasses decide only which
 * related organizations the ids resolve to.
 */
package kd.bos.workflow.engine.rule.ext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 抽象组织解析
 *
 */
public abstract class AbstractOrgParseImpl implements IExtExpressionParse {

    protected Log logger = LogFactory.getLog(this.getClass());
    protected static final String ID = "id";
    protected static final String COMMA = ",";


    @Override
    public Object parseExpression(AgentExecution execution, Object param) {
        // A null parameter returns null without calling the subclass hook.
        if (param == null) {
            return null;
        }

        List<Long> orgIds = new ArrayList<>(1);
        if (param instanceof Long) {
            orgIds.add((Long) param);
        } else if (param instanceof DynamicObject) {
            orgIds.add(((DynamicObject) param).getLong(ID));
        } else if (param instanceof DynamicObjectCollection) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) param;
            orgs.forEach(org -> orgIds.add(org.getLong(ID)));
        } else if (param instanceof String) {
            // An empty string adds nothing, so the hook is called with an empty list.
            if (WfUtils.isNotEmptyString(param)) {
                try {
                    String orgIdTmp = param.toString();
                    if (orgIdTmp.contains(COMMA)) {
                        String[] orgIdTmps = orgIdTmp.split(COMMA);
                        // Blank pieces are dropped, so "1,,2" yields ids 1 and 2; any piece that
                        // is not a long makes the whole call throw KDException.
                        Arrays.stream(orgIdTmps).filter(WfUtils::isNotEmpty).forEach(id -> orgIds.add(Long.valueOf(id)));
                    } else {
                        orgIds.add(Long.valueOf(orgIdTmp));
                    }
                } catch (Exception e) {
                    throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString("属于组织条件解析错误，传入用户ID不能转化为正确的Long类型，请检查。", "BSOrgParseImpl_1", "bos-wf-engine", new Object[0]));
                }
            }
        } else if (param instanceof List) {
            List<Object> params = (List<Object>) param;
            if (WfUtils.isEmptyForCollection(params)) {
                return null;
            }
            // Only the first element decides how the list is read; a first element of neither type
            // leaves the id list empty.
            Object object = params.get(0);
            if (object instanceof DynamicObject) {
                params.forEach(p -> orgIds.add(((DynamicObject) p).getLong(ID)));
            } else if (object instanceof DynamicObjectCollection) {
                params.forEach(collect -> ((DynamicObjectCollection) collect).forEach(p -> orgIds.add(p.getLong(ID))));
            }
        } else {
            throw new KDException(WFErrorCode.conditionParseError(), ResManager.loadKDString("属于组织条件解析错误，参数类型错误，请检查。", "BSOrgParseImpl_2", "bos-wf-engine", new Object[0]));
        }

        // Every subclass hook is called with view schema number "01", whatever the parameter.
        Object result = getOrgIds("01", orgIds);

        return result;
    }

    /**
     * 获取组织节点层级
     *
     * @param viewSchemaNumber
     * @param orgIds
     * @return
     */
    protected abstract Object getOrgIds(String viewSchemaNumber, List orgIds);


}
