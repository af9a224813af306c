/*
 * Confirms that each plugin class named by the collator's script entries exists as a plugin script
 * record. All class names go into one query on ide_pluginscript, and the rows are indexed by
 * classname. Each entry whose class name has no row gets an error with the localized "does not
 * exist" text appended to its info.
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
 * 插件校验器
 */
public class KScriptValidator extends DataValidatorImpl {
    
	@Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getKs();
        if (validationDatas == null || validationDatas.isEmpty()) {
            return;
        }
        
        // The set removes duplicate class names before the in filter, but entries that share a
        // name still each get their own check below.
        Set<String> classnames = new HashSet<String>(validationDatas.size());
        for (ValidationData validationData : validationDatas) {
        	classnames.add(validationData.getKsScript());
		}
        QFilter idFilter = new QFilter("classname", "in", classnames);
        DynamicObjectCollection KSObjects = QueryServiceHelper.query("ide_pluginscript", "id,txt_scriptnumber,classname", new QFilter[]{idFilter});
		Map<String, DynamicObject> ksInfos = new HashMap<String, DynamicObject>(KSObjects.size());
		// If two rows share a class name the later one wins, which does not affect the result
		// since only presence is tested.
		for (DynamicObject ksObject : KSObjects) {
			ksInfos.put(ksObject.getString("classname"), ksObject);
		}
        for(ValidationData validationData:validationDatas){
        	DynamicObject ksInfo = ksInfos.get(validationData.getKsScript());
            
            // When the query returns no rows, every entry is reported.
            if(ksInfo == null){
                ValidationInfo vInfo = validationData.getValidationInfo();
                ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                String info = ValidatorUtil.strConcat(vInfo.getInfo(), ResManager.loadKDString("不存在","KScriptValidator_0", "bos-wf-engine", new Object[0]));
                validationError.setInfo(info);
                errors.add(validationError);
            }
        }
    }
}
