/*
 * Checks the external interface settings gathered by the collator against form metadata. Each
 * entry's interface string is split into a type and a value. For the operation type, the value is
 * parsed as a map whose forward and withdraw keys name operations that must exist on the bill's
 * root entity; any other type only needs a non-empty value. Operation lists are loaded once per
 * entity number and kept for the life of this validator instance, so repeated entries for the same
 * bill read the metadata once.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

/**
 * 外部接口校验器
 * 在校验过程中，将加载的实体操作信息缓存，以减少调用
 */
public class ExtItfValidator extends DataValidatorImpl {
    private Log log = LogFactory.getLog(getClass());
    /**
     * Maps an entity number to its operations keyed by operation key. An entity whose metadata
     * could not be read is stored with an empty map, so it is not read again and every operation
     * looked up for it reports as missing.
     */
    private Map<String, Map<String, Operation>> entityOperations = new HashMap<>();

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> datas = validationDataCollator.getExtItfs();
        if (datas == null || datas.isEmpty()) {
            return;
        }

        for (ValidationData data : datas) {
            String entityNumber = data.getBillNumber();
            ValidationInfo info = data.getValidationInfo();
            String extItf = data.getExtItf();
            String type = ExternalInterfaceUtil.getExtItfType(extItf);
            String typeName = ExternalInterfaceType.getTypeName(type);
            String value = ExternalInterfaceUtil.getExtItfValue(extItf);

            // For example, an operation entry with forward set and withdraw empty checks only the
            // forward operation. A non-operation entry with an empty value gets the type name plus
            // the localized not-empty message appended to its info.
            if ("operation".equals(type)) {
                validateOperations(info, typeName, value, entityNumber, errors);
            } else {
                if (WfUtils.isEmpty(value)) {
                    ValidationError error = ValidatorUtil.getValidationError(info);
                    error.setInfo(ValidatorUtil.strConcat(info.getInfo(),
                            String.format(ResManager.loadKDString("%s 不能为空。 ","ExtItfValidator_2", "bos-wf-engine", new Object[0]), typeName)));
                    errors.add(error);
                }
            }
        }
    }

    private void validateOperations(ValidationInfo info, String typeName, String operExtItf, String entityNumber,
            List<ValidationError> errors) {
        Map<String, Object> opers = ExternalInterfaceUtil.castJSONToMap(operExtItf);
        String forwardOper = (String) opers.get("forward");
        // Empty keys are skipped, so an operation setting with neither key adds no error.
        if (WfUtils.isNotEmpty(forwardOper)) {
            validateOperation(info, typeName, entityNumber, forwardOper, errors);
        }

        String withdrawOper = (String) opers.get("withdraw");
        if (WfUtils.isNotEmpty(withdrawOper)) {
            validateOperation(info, typeName, entityNumber, withdrawOper, errors);
        }
    }

    private void validateOperation(ValidationInfo info, String typeName, String entityNumber, String operation,
            List<ValidationError> errors) {
        Operation entityOper = getOperation(entityNumber, operation);
        // A null result covers both an unknown operation key and an entity whose operations could
        // not be loaded.
        if (entityOper == null) {
            ValidationError error = ValidatorUtil.getValidationError(info);
            error.setInfo(ValidatorUtil.strConcat(info.getInfo(),
                    String.format(ResManager.loadKDString("%1$s %2$s 不存在","ExtItfValidator_1", "bos-wf-engine", new Object[0]), typeName, operation)));
            errors.add(error);
        }
    }

    private Operation getOperation(String entityNumber, String operationKey) {
        Map<String, Operation> operationMap = entityOperations.get(entityNumber);
        // On a cache miss the operations are indexed by key; a later operation with the same key
        // replaces an earlier one in the map.
        if (operationMap == null) {
            operationMap = new HashMap<>();
            List<Operation> operations = getEntityOperations(entityNumber);
            if (operations != null) {
                for (Operation operation : operations) {
                    operationMap.put(operation.getKey(), operation);
                }
            }

            entityOperations.put(entityNumber, operationMap);
        }
        return operationMap.get(operationKey);
    }

    private List<Operation> getEntityOperations(String entityNumber) {
        // Resolves the form id from the bill number, then reads the form's runtime metadata to
        // find its entity id. It then reads that entity's runtime metadata and returns the root
        // entity's operations. Any exception along the way is logged with its stack trace and
        // turned into null.
        try {
            MetadataReader reader = new MetadataReader();
            String formId = reader.loadIdByNumber(entityNumber, MetaCategory.Form);
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
            String entityId = formMetadata.getEntityId();
            EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            return metadata.getRootEntity().getOperations();
        } catch (Exception e) {
            log.error(String.format("get %s operations error! %s", entityNumber, WfUtils.getExceptionStacktrace(e)));
            return null;
        }
    }
}
