/*
 * Checks that every approval organization id gathered by the collator exists in bos_org. The ids
 * are parsed to Long for a single in query, and the returned rows are keyed by their id read back
 * as a string. Each entry is then looked up by its raw org string, and a miss appends an error
 * ending with the localized "does not exist" text. Only existence is tested here.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 审批组织校验器
 */
public class OrgValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getOrgs();
        if (null == validationDatas || validationDatas.size() <= 0) {
            return;
        }

        Set<Long> orgs = new HashSet<Long>(validationDatas.size());
        for (ValidationData validationData : validationDatas) {
            // Each org value must be a decimal long string, because Long.parseLong otherwise
            // throws NumberFormatException, which propagates out of validate.
            orgs.add(Long.parseLong(validationData.getOrg()));
        }
        String selectFields = "id,number,enable";
        QFilter idFilter = new QFilter("id", "in", orgs);
        QFilter filters[] = new QFilter[] { idFilter };

        DynamicObjectCollection orgObjects = QueryServiceHelper.query("bos_org", selectFields, filters);
        Map<String, DynamicObject> orgInfos = new HashMap<String, DynamicObject>();
        if (orgObjects.size() > 0) {
            for (DynamicObject orgObject : orgObjects) {
                // Keys are id strings so they can be matched against getOrg() directly in the loop
                // below.
                orgInfos.put(orgObject.getString("id"), orgObject);
            }
        }

        for (ValidationData validationData : validationDatas) {
            String orgId = validationData.getOrg();
            DynamicObject orgObject = orgInfos.get(orgId);
            ValidationInfo vInfo = validationData.getValidationInfo();
            String info = vInfo.getInfo();
            // Organizations that are found add nothing.
            if (orgObject == null) {
                ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                info = ValidatorUtil.strConcat(info, ResManager.loadKDString("不存在", "OrgValidator_0", "bos-wf-engine", new Object[0]));
                validationError.setInfo(info);
                errors.add(validationError);
            }
        }
    }
}
