/*
 * Checks the subprocess nodes gathered during collection. A single query loads enabled audit-flow
 * process definitions whose bill is among the bills the nodes reference. For each node whose bill
 * already has such a flow, it adds an error telling the user to configure that flow in the
 * subprocess settings.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 子流程节点校验器
 *
 */
public class BillCallActivityValidator extends DataValidatorImpl {

	@Override
	public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
		List<ValidationData> validationDatas = validationDataCollator.getBillCallActivity();
		if (null != validationDatas && validationDatas.size() > 0) {
			// Bill numbers are de-duplicated, so the query lists each bill once however many nodes
			// share it.
			Set<String> billNumbers = new HashSet<>(validationDatas.size());
			for (ValidationData data : validationDatas) {
				billNumbers.add(data.getBillNumber());
			}
			// All three filters must hold: the bill matches, the definition is enabled, and its
			// type is audit flow.
			QFilter keyFilter = new QFilter("entrabill", "in", billNumbers);
			QFilter enableFilter = new QFilter("enable", "=", "enable");
			QFilter typeFilter = new QFilter("type", "=", ProcessType.AuditFlow.name());
			DynamicObject[] loads = BusinessDataServiceHelper.load("wf_processdefinition", "id,entrabill",
					new QFilter[] { keyFilter, enableFilter, typeFilter });

			Set<String> billExist = new HashSet<>(validationDatas.size());
			if (loads.length > 0) {
				for (DynamicObject load : loads) {
					billExist.add(load.getString("entrabill"));
				}
			}

			// Errors are per node, not per bill. Two nodes on the same bill with an existing flow
			// give two errors, each prefixed with that node's own info text.
			for (ValidationData validationData : validationDatas) {
				if (billExist.contains(validationData.getBillNumber())) {
					ValidationInfo vInfo = validationData.getValidationInfo();
					ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
					String showInfo = String.format(ResManager.loadKDString("存在%s审批流，请在子流程配置中进行配置", "BillCallActivityValidator_0", "bos-wf-engine"), validationData.getBillName());
					String info = ValidatorUtil.strConcat(vInfo.getInfo(), showInfo);
					validationError.setInfo(info);
					errors.add(validationError);
				}
			}
		}
	}

}
