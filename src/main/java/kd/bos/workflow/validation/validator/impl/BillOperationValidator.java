/*
 * Checks that every bill operation referenced by collected validation data exists on its bill. A
 * first pass handles each distinct bill number once: it loads the form and entity runtime metadata
 * and indexes the root entity's operations by key. A bill with no form gets one error and is
 * remembered. A second pass looks up each record's operation in that index, skips remembered
 * bills, and adds an error for each operation key that is not found.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 单据操作校验器
 *
 */
public class BillOperationValidator extends DataValidatorImpl {

	@Override
	public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
		List<ValidationData> validationDatas = validationDataCollator.getOperations();
		if (validationDatas != null && validationDatas.size() > 0) {
			int size = validationDatas.size();
			Set<String> billNumbers = new HashSet<>(size);
			// vdMap keeps only the last record for each bill number, so a missing form is reported
			// once, using that record's info.
			Map<String, Object> vdMap = new HashMap<>(size);
			// Bills whose form ID could not be found. The second pass skips them because they have
			// no entry in the operations map.
			Set<String> emptyFormIds = new HashSet<>(size);
			for (ValidationData validationData : validationDatas) {
				billNumbers.add(validationData.getBillNumber());
				vdMap.put(validationData.getBillNumber(), validationData);
			}
			if (billNumbers.size() > 0) {
				Map<String, Map<String, Operation>> billsOperationsInfos = new HashMap<>(billNumbers.size());

				for (String billNumber : billNumbers) {
					MetadataReader reader = new MetadataReader();
					// 单据
					String formId = reader.loadIdByNumber(billNumber, MetaCategory.Form);
					// Reports the bill number followed by a not-exists message and moves on, so no
					// metadata is read for that bill.
					if (formId == null) {
						ValidationData vData = (ValidationData)vdMap.get(billNumber);
						ValidationInfo vInfo = vData.getValidationInfo();
						ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
						String info = ValidatorUtil.strConcat(vInfo.getInfo(), billNumber, ResManager.loadKDString("不存在", "BillOperationValidator_0", "bos-wf-engine"));
						validationError.setInfo(info);
						errors.add(validationError);
						emptyFormIds.add(billNumber);
						continue;
					}

					// 实体
					FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
					String entityId = formMetadata.getEntityId();
					EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
					// 操作
					List<Operation> operations = metadata.getRootEntity().getOperations();
					// A null operations list is treated as empty, so every operation referenced
					// for that bill is then reported as missing.
					int infoSize = operations == null ? 0 : operations.size();
					Map<String, Operation> billOperationsInfos = new HashMap<>(infoSize);
					if (null != operations && !operations.isEmpty()) {
						for (Operation operation : operations) {
							billOperationsInfos.put(operation.getKey(), operation);
						}
					}
					billsOperationsInfos.put(billNumber, billOperationsInfos);
				}

				for (ValidationData validationData : validationDatas) {
					String billNumber = validationData.getBillNumber();
					// 跳过表单不存在的单据
					if (!emptyFormIds.contains(billNumber)) {
						Map<String, Operation> billOperaionInfos = billsOperationsInfos.get(billNumber);
						// The lookup is by operation key. For example, a record asking for key
						// submit on a bill whose operations are save and audit finds no match and
						// gives an error naming submit.
						Operation operation = billOperaionInfos.get(validationData.getBillOperation());
						if (operation == null) {
							ValidationInfo vInfo = validationData.getValidationInfo();
							String operationCode = validationData.getBillOperation();
							ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
							// Same message shape as for a missing form, but naming the operation
							// code instead of the bill.
							String info = ValidatorUtil.strConcat(vInfo.getInfo(), operationCode, ResManager.loadKDString("不存在", "BillOperationValidator_0", "bos-wf-engine"));
							validationError.setInfo(info);
							errors.add(validationError);
						}
					}
				}
			}
		}

	}
	
}
