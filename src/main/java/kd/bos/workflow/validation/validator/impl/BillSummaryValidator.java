/*
 * Checks the mobile bill summary settings that workflow data refers to, and adds a ValidationError
 * for each problem it finds. validate sorts the summary references into two groups by their text
 * form, and each group is checked against its own configuration entity. The referenced config must
 * exist, should be enabled and must name a bill, and every field key it lists must be a field of
 * that bill's runtime entity metadata. Both checks append to the shared errors list, so one
 * reference can produce several errors.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class BillSummaryValidator extends DataValidatorImpl {

    /**
     * Property name used both in the "in" filter and as the key of the map of loaded configs.
     */
    private static final String NUMBER = "number";

    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        // Only summary data is read here; when the list is empty, nothing is queried and no error
        // is added.
        List<ValidationData> validationDatas = validationDataCollator.getSummarys();
        List<ValidationData> oldValidationDatas = new ArrayList<>();
        List<ValidationData> newValidationDatas = new ArrayList<>();

        // Sets of bare config numbers, one set per group; duplicates collapse, so each number is
        // queried once.
        Set<String> oldBillSummary = new HashSet<>();
        Set<String> newBillSummary = new HashSet<>();

        if (CollectionUtils.isNotEmpty(validationDatas)) {
            for (ValidationData validationData : validationDatas) {

                String billSummary = validationData.getBillSummary();

                // Data with no summary reference is skipped without an error.
                if (StringUtils.isEmpty(billSummary)) {
                    continue;
                }

                // A trailing $ marks the new form. It is tested first, so "a_@_b$" goes to the new
                // group with number "a_@_b". Example: "sum01$" gives number "sum01".
                if (billSummary.endsWith("$")) {
                    newBillSummary.add(billSummary.substring(0, billSummary.length() - 1));
                    newValidationDatas.add(validationData);
                    continue;
                }

                // The old form is prefix_@_number. String.split drops trailing empty parts, so
                // "x_@_abc" gives [x, abc] and number "abc". Both "x_@_" (one part) and
                // "a_@_b_@_c" (three parts) are dropped silently, as are values with neither
                // marker.
                if (billSummary.indexOf("_@_") != -1) {
                    String[] split = billSummary.split("_@_");
                    if (split.length != 2) {
                        continue;
                    }
                    oldBillSummary.add(split[1]);
                    oldValidationDatas.add(validationData);
                }
            }

            // Both groups are checked even when one is empty, and the new group goes first, so its
            // errors come before the old group's.
            this.validateNewBillSummary(newValidationDatas, newBillSummary, errors);

            this.validateOldBillSummary(oldValidationDatas, oldBillSummary, errors);
        }
    }

    /**
     * 1.摘要配置不存在
     * 2.摘要配置未启用
     * 3.摘要配置单据类型不能为空
     * 4.摘要配置字段不可用
     */
    private void validateOldBillSummary(List<ValidationData> oldValidationDatas,
                                        Set<String> oldBillSummary, List<ValidationError> errors) {

        // A single query loads every referenced config from bos_mobileformconfig, the store for
        // the old form, including its entry rows of field key and name.
        QFilter[] filters = new QFilter[] {
                new QFilter(NUMBER, "in", oldBillSummary)};

        String selectFields = "number,enable,billtype,entryentity.fieldkey,entryentity.fieldname";
        DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load("bos_mobileformconfig", selectFields, filters);

        // Configs are keyed by number so each data item is a map lookup; if two rows share a
        // number, the later one wins.
        Map<String, DynamicObject> summaryInfos = new HashMap<>();
        if (dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                summaryInfos.put(dynamicObject.getString(NUMBER), dynamicObject);
            }
        }
        String mobileDes = ResManager.loadKDString("移动单据摘要", "BillSummaryValidator_8", "bos-wf-engine",
                new Object[0]);

        // One reader is reused for every bill lookup in the loop.
        MetadataReader reader = new MetadataReader();
        for (ValidationData validationData : oldValidationDatas) {
            // Splitting again is safe because only values that split into exactly two parts were
            // put in this list, so index 1 is the number collected earlier.
            String billSummary = validationData.getBillSummary().split("_@_")[1];
            DynamicObject summaryInfo = summaryInfos.get(billSummary);
            ValidationInfo vInfo = validationData.getValidationInfo();
            String info = vInfo.getInfo();

            // A missing config ends the checks for this item, since nothing else can be read from
            // it.
            if (summaryInfo == null) {
                ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                String info1 = ValidatorUtil.strConcat(info, String
                        .format(ResManager.loadKDString("%1$s(%2$s)不存在", "BillSummaryValidator_100",
                                "bos-wf-engine", new Object[] {}), mobileDes, billSummary));
                validationError.setInfo(info1);
                errors.add(validationError);
                continue;
            }

            boolean enable = summaryInfo.getBoolean("enable");
            // A disabled config is reported but checking goes on, so the same item may also get
            // bill or field errors.
            if (!enable) {
                ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                String info1 = ValidatorUtil.strConcat(info,
                        String.format(ResManager.loadKDString("%1$s(%2$s)未启用", "BillSummaryValidator_102",
                                "bos-wf-engine", new Object[] {}), mobileDes, billSummary));
                validationError.setInfo(info1);
                errors.add(validationError);
            }

            //摘要单据
            String billNumber = summaryInfo.getString("billtype_id");
            // Without a bill there is no metadata to check the fields against, so this item stops
            // here.
            if (StringUtils.isEmpty(billNumber)) {
                ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                String info1 = ValidatorUtil.strConcat(info, String
                        .format(ResManager.loadKDString("%1$s(%2$s)单据不能为空", "BillSummaryValidator_103",
                                "bos-wf-engine", new Object[] {}), mobileDes, billSummary));
                validationError.setInfo(info1);
                errors.add(validationError);
                continue;
            }
            //单据具体字段
            String entityId = reader.loadIdByNumber(billNumber, MetaCategory.Entity);
            // The bill number is resolved to an entity id and then to its runtime metadata, whose
            // items give the valid field keys.
            EntityMetadata entityMetadata =
                    (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            Map<String, EntityItem<?>> mapItems = getItems(entityMetadata);

            DynamicObjectCollection fields = (DynamicObjectCollection) summaryInfo.get("entryentity");

            if (CollectionUtils.isNotEmpty(fields)) {
                for (DynamicObject field : fields) {
                    //对应字段key
                    String fieldKey = field.getString("fieldkey");

                    // Each listed field key that is missing from the bill's entity items gives its
                    // own error; this message uses the plain fieldname string.
                    if (mapItems.get(fieldKey) == null) {
                        ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                        String info1 = ValidatorUtil.strConcat(info, String.format(
                                ResManager.loadKDString("%1$s(%2$s)（旧）字段%3$s(%4$s)不存在",
                                        "BillSummaryValidator_104", "bos-wf-engine", new Object[] {}),
                                mobileDes, billSummary,
                                field.getString("fieldname"),
                                fieldKey));
                        validationError.setInfo(info1);
                        errors.add(validationError);
                    }
                }
            }
        }
    }

    /**
     * 1.摘要配置不存在
     * 2.摘要配置未启用
     * 3.摘要配置单据类型不能为空
     * 4.摘要配置字段不可用
     */
    private void validateNewBillSummary(List<ValidationData> newValidationDatas, Set<String> newBillSummary,
                                        List<ValidationError> errors) {

        // These are the same checks as the old form, but configs come from wf_mbillsummary_cfg and
        // the number is the reference without its trailing $.
        QFilter[] filters = new QFilter[] {
                new QFilter(NUMBER, "in", newBillSummary)};

        String selectFields = "number,enable,billtype,entryentity.fieldkey,entryentity.fieldname";
        DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load("wf_mbillsummary_cfg", selectFields, filters);

        Map<String, DynamicObject> summaryInfos = new HashMap<>();
        if (dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                summaryInfos.put(dynamicObject.getString(NUMBER), dynamicObject);
            }
        }
        String mobileDes = ResManager.loadKDString("移动单据摘要", "BillSummaryValidator_8", "bos-wf-engine",
                new Object[0]);

        MetadataReader reader = new MetadataReader();
        for (ValidationData validationData : newValidationDatas) {
            // The $ is cut off again; every item here ends with it. Example: "sum01$" becomes
            // "sum01", the key used in summaryInfos.
            String billSummary = validationData.getBillSummary()
                    .substring(0, validationData.getBillSummary().length() - 1);
            DynamicObject summaryInfo = summaryInfos.get(billSummary);
            ValidationInfo vInfo = validationData.getValidationInfo();
            String info = vInfo.getInfo();
            if (summaryInfo == null) {
                ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                String info1 = ValidatorUtil.strConcat(info, String
                        .format(ResManager.loadKDString("%1$s(%2$s)不存在", "BillSummaryValidator_100",
                                "bos-wf-engine", new Object[] {}), mobileDes, billSummary));
                validationError.setInfo(info1);
                errors.add(validationError);
                continue;
            }

            boolean enable = summaryInfo.getBoolean("enable");
            // As in the old form, a disabled config is reported without stopping the later checks.
            if (!enable) {
                ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                String info1 = ValidatorUtil.strConcat(info,
                        String.format(ResManager.loadKDString("%1$s(%2$s)未启用", "BillSummaryValidator_102",
                                "bos-wf-engine", new Object[] {}), mobileDes, billSummary));
                validationError.setInfo(info1);
                errors.add(validationError);
            }

            //摘要单据
            String billNumber = summaryInfo.getString("billtype_id");
            if (StringUtils.isEmpty(billNumber)) {
                ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                String info1 = ValidatorUtil.strConcat(info, String
                        .format(ResManager.loadKDString("%1$s(%2$s)单据不能为空", "BillSummaryValidator_103",
                                "bos-wf-engine", new Object[] {}), mobileDes, billSummary));
                validationError.setInfo(info1);
                errors.add(validationError);
                continue;
            }
            //单据具体字段
            String entityId = reader.loadIdByNumber(billNumber, MetaCategory.Entity);
            EntityMetadata entityMetadata =
                    (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
            Map<String, EntityItem<?>> mapItems = getItems(entityMetadata);

            DynamicObjectCollection fields = (DynamicObjectCollection) summaryInfo.get("entryentity");
            if (CollectionUtils.isNotEmpty(fields)) {
                for (DynamicObject field : fields) {
                    //对应字段key
                    String fieldKey = field.getString("fieldkey");

                    // Here the field name is read as a localized string, and its value for the
                    // current locale goes into the message.
                    if (mapItems.get(fieldKey) == null) {
                        ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                        String info1 = ValidatorUtil.strConcat(info, String.format(
                                ResManager.loadKDString("%1$s(%2$s) 字段 %3$s(%4$s)不存在 ",
                                        "BillSummaryValidator_106", "bos-wf-engine", new Object[] {}),
                                mobileDes, billSummary,
                                field.getLocaleString("fieldname").getLocaleValue(),
                                fieldKey));
                        validationError.setInfo(info1);
                        errors.add(validationError);
                    }
                }
            }
        }
    }

    /**
     * Maps each item key of the entity metadata to its item, so each field check is one map
     * lookup; a repeated key keeps the last item.
     */
    private Map<String, EntityItem<?>> getItems(EntityMetadata entityMetadata) {
        Map<String, EntityItem<?>> mapItems = new HashMap<String, EntityItem<?>>(2);
        List<EntityItem<?>> items = entityMetadata.getItems();

        for (EntityItem<?> item : items) {
            mapItems.put(item.getKey(), item);
        }
        return mapItems;
    }
}
