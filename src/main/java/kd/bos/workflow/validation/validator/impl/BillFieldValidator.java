/*
 * Checks that each bill field referenced by collected validation data still exists on the bill's
 * entity, and adds an error for each one that does not.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 单据字段校验器（子流程-数据来源-实体字段）
 *
 */
public class BillFieldValidator extends DataValidatorImpl {

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getBillField();
        if (null != validationDatas && validationDatas.size() > 0) {

            for (ValidationData validationData : validationDatas) {
                String billNumber = validationData.getBillNumber();
                String billField = validationData.getBillField();
                // Only the part before the first dot is looked up, so a path such as entry.field
                // is checked as entry.
                if (billField.contains(".")) {
                    billField = billField.split("\\.")[0];
                }
                //实体字段是否存在
                MainEntityType dataEntity = EntityMetadataCache.getDataEntityType(billNumber);
                // A bill whose entity type is not found is skipped instead of reported.
                if (dataEntity != null && dataEntity.getProperty(billField) == null) {
                    ValidationInfo vInfo = validationData.getValidationInfo();
                    ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                    // The stored info serves as a format pattern. The entity's display name is
                    // passed between an opening and a closing parenthesis, as three arguments for
                    // the pattern to place.
                    String info = String.format(vInfo.getInfo(), "(", dataEntity.getDisplayName(), ")");
                    validationError.setInfo(info);
                    errors.add(validationError);
                }
            }
        }
    }

}
