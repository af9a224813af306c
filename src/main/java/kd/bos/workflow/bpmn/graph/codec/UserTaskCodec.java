/*
 * Translates a user task node's graph properties into a UserTask model element, handling two kinds
 * of property itself and passing every other property to GraphCellCodec. For a form-key property
 * it looks up the PC and mobile bill pages for the props' entity and writes both selected keys
 * into the task's BillSetting in one step. For the skip condition it lets the parent read the raw
 * value first, then rebuilds it as a skip-type conditional rule attached to the task.
 * needFindInGroup answers false only for the participant property.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.IMessageSupport;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityImpl;

public class UserTaskCodec extends GraphCellCodec {

    @Override
    public String getType() {
        return "UserTask";
    }

    @Override
    protected String getGroup(){
        return "DisposeControl";
    }

    @Override
    protected IMessageSupport create() {
        return new UserTask();
    }

    @Override
    protected Object initProperty(Object modelElement, Property prop, Map<String, Object> props,
        Process process, Map<String, Object> isvDecryptedPropMap) {
        String propName = prop.getPropertyName();
        // formKey and mobilFormKey share one path. Whichever arrives first fills both keys on the
        // BillSetting. The later one repeats the lookup and returns its own key.
        if ("formKey".equals(propName) || "mobilFormKey".equals(propName)) {
            return initFormKeyProperty((UserTask)modelElement, propName, props);
        } else if ("skipCondition".equals(propName)) {
            return initSkipConditionProperty(modelElement, prop, props, process, isvDecryptedPropMap);
        }
        return super.initProperty(modelElement, prop, props, process, isvDecryptedPropMap);
    }

    /**
     * Returns an empty string and leaves the BillSetting untouched when props has no entityId.
     */
    private String initFormKeyProperty(UserTask userTask, String propName, Map<String, Object> props) {
        String entityId = (String)props.get("entityId");
        if (WfUtils.isEmpty(entityId)) {
            log.debug("NodeTemplate,There is't entityId");
            return "";
        }

        Map<String, Object> pcBillPages = BillPagePluginUtil.getBillPagesForPC(null, entityId);
        // The mobile lookup is given the PC result's "dataitems", so the PC query has to run
        // first.
        Map<String, Object> mobBillPages = BillPagePluginUtil.getBillPagesForMob("UserTask", null,
            null, entityId, (String)props.get("entityNumber"), (String)props.get("entityName"),
            (List)pcBillPages.get("dataitems"));

        BillSetting billSetting = userTask.getBillSetting();
        // An existing BillSetting is reused, so its other settings survive and only the two form
        // keys are overwritten.
        if (billSetting == null) {
            billSetting = new BillSetting();
        }
        billSetting.setFormKey((String)pcBillPages.get("selectedvalue"));
        billSetting.setMobilFormKey((String)mobBillPages.get("selectedvalue"));
        userTask.setBillSetting(billSetting);
        // For example, propName "mobilFormKey" returns the mobile page's selectedvalue even though
        // both keys were just stored.
        return "formKey".equals(propName) ? billSetting.getFormKey() : billSetting.getMobilFormKey();
    }

    @SuppressWarnings("unchecked")
    private ConditionalRuleEntity initSkipConditionProperty(Object modelElement, Property prop, Map<String, Object> props,
        Process process, Map<String, Object> isvDecryptedPropMap) {
        ConditionalRuleEntity entity = null;

        Object object = super.initProperty(modelElement, prop, props, process, isvDecryptedPropMap);
        Map<String, Object> skipCondtionMap = null;
        if (object instanceof Map &&  !(skipCondtionMap = (Map<String, Object>)object).isEmpty()) {
            entity = new ConditionalRuleEntityImpl();
            entity.setElementid((String)skipCondtionMap.get("elementid"));
            entity.setPlugin((String)skipCondtionMap.get("plugin"));
            Object showText = skipCondtionMap.get("showtext");
            // showtext and description are optional; values that are not maps are ignored and
            // leave those fields unset.
            if (showText instanceof Map) {
                entity.setShowtext(LocaleString.fromMap((Map<String, String>)showText));
            }
            Object description = skipCondtionMap.get("description");
            if (description instanceof Map) {
                entity.setDescription(LocaleString.fromMap((Map<String, String>)description));
            }
            // The property name and the skip rule type come from the codec, not from the stored
            // map.
            entity.setProperty(prop.getPropertyName());
            entity.setType(ConditionalRuleType.skip.toString());
            ((UserTask)modelElement).setSkipCondition(entity);
        }
        return entity;
    }

    @Override
    protected boolean needFindInGroup(Property prop, Object obj){
        String propName = prop.getPropertyName();
        // Every property other than participant answers true, whatever obj holds.
        if ("participant".equals(propName)) {
            return false;
        }
        return true;
    }
}
