/*
 * Checks that every bill referenced by workflow data exists as form metadata, and adds a "not
 * exist" error for each one that does not. Before the check, validateForDynamicFormMapping removes
 * bills whose numbers point to the form of an enabled dynamic form mapping, so those are never
 * looked up. The remaining bills are resolved by number in one query against bos_formmeta.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicFormMappingEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorConstants;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class BillValidator extends DataValidatorImpl {

	@Override
	public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
		List<ValidationData> validationDatas = validationDataCollator.getBills();
		//移除已映射到动态表单的单据数据，不再校验
		validateForDynamicFormMapping(validationDatas);
		// Numbers are gathered after the removal, so mapped bills are not queried; duplicates
		// collapse.
		Set<String> billNumbers = new HashSet<>(2);
		for (ValidationData validationData : validationDatas) {
			billNumbers.add(validationData.getBillNumber());
		}
		String selectFields = "id,number,name,modeltype";
		QFilter idFilter = new QFilter("number", "in", billNumbers);
		QFilter[] filters = new QFilter[] { idFilter };

		DynamicObjectCollection billObjects = QueryServiceHelper.query("bos_formmeta", selectFields, filters);

		Map<String, DynamicObject> billInfos = new HashMap<>();
		if (billObjects.size() > 0) {
			for (DynamicObject userObject : billObjects) {
				if ("BaseFormModel".equals(userObject.getString("modeltype"))
						|| "BillFormModel".equals(userObject.getString("modeltype"))) {
					// Base and bill form models are also stored under their number plus _mob, so a
					// reference such as "order_mob" finds the record of "order".
					billInfos.put(userObject.getString("number") + "_mob", userObject);
				}
				// Every record is stored under its plain number, whatever its model type.
				billInfos.put(userObject.getString("number"), userObject);
			}
		}
		for (ValidationData validationData : validationDatas) {
			String billNumber = validationData.getBillNumber();
			DynamicObject billInfo = billInfos.get(billNumber);
			// Only missing bills produce an error; bills that are found need no further check
			// here.
			if (billInfo == null) {
				ValidationInfo vInfo = validationData.getValidationInfo();

				ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
				String info = ValidatorUtil.strConcat(vInfo.getInfo(),
						ResManager.loadKDString("不存在", "BillValidator_0", "bos-wf-engine", new Object[0]));
				validationError.setInfo(info);

				Map<String, Object> map = validationData.getGeneralMap();
				// When the data's general map flags business flow entity validation, the error
				// also carries the node id and bill number and is marked as that kind of error;
				// the flag value is cast to Boolean.
				if (map != null && map.containsKey(ValidatorConstants.KEY_ISBIZFLOWENTITYVALID)
						&& ((Boolean) map.get(ValidatorConstants.KEY_ISBIZFLOWENTITYVALID)).booleanValue()) {
					validationError.setActivityId((String) map.get(ValidatorConstants.KEY_NODEID));
					validationError.setEntityNumber(billNumber);
					validationError.setBizFlowEntityValidError(Boolean.TRUE);
				}

				errors.add(validationError);
			}
		}
	}
	/**
	 * Removes from the given list, in place, each bill whose number is formNumber&mfm... or
	 * formNumber&dfm..., where formNumber is the dynamic form of an enabled mapping for one of the
	 * data's entry bills. Example: a mapping with form number "f1" removes "f1&mfm01" and
	 * "f1&dfm02" but keeps "f2&mfm01".
	 */
	private void validateForDynamicFormMapping(List<ValidationData> validationDatas) {
		Set<String> entryBills = new HashSet<>(2);
		for (ValidationData validationData : validationDatas) {
			if (null != validationData && null != validationData.getEntryBill()) {
				entryBills.add(validationData.getEntryBill());
			}
		}
		// With no entry bills there is no mapping to look up, so the service is not called.
		if (entryBills.isEmpty()) {
			return;
		}
		Iterator<ValidationData> iterator = null;
		ValidationData data = null;
		Object dynamicFormNumber = null;
		DynamicObject dynamicFormNumberObj = null;
		String billNumber = null;
		ManagementService service = ServiceFactory.getService(WorkflowService.class)
				.getManagementService();
		List<DynamicFormMappingEntity> entityNumbers = service.getEnableDynamicFormMappingEntitiesByEntityNumbers(entryBills);
		for (DynamicFormMappingEntity entity : entityNumbers) {
			if (null != entity && null != (dynamicFormNumberObj = entity.getDynamicFormNumber())) {
			    dynamicFormNumber = dynamicFormNumberObj.get("number");
				// A mapping without a form number cannot match any bill and is skipped.
				if (WfUtils.isEmptyString(dynamicFormNumber)) {
					continue;
				}
				iterator = validationDatas.iterator();
				while (iterator.hasNext()) {
					data = iterator.next();
					if (null != data && null != (billNumber = data.getBillNumber())) {
						// After a removal the loop moves to the next element, so the &dfm check
						// cannot call remove a second time on the same item.
						if (billNumber.contains("&mfm") && billNumber.split("&mfm")[0].equals(dynamicFormNumber)) {
							iterator.remove();
							continue;
						}
						if (billNumber.contains("&dfm") && billNumber.split("&dfm")[0].equals(dynamicFormNumber)) {
							iterator.remove();
						}
					}
				}
			}
		}
	}
}
