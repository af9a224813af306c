/*
 * Checks each position referenced by the collator's entries: it must exist in bos_position, should
 * be enabled, and should have at least one enabled person under it. Position ids are gathered once
 * for a single query and a single getPeopleUnderPosition call, and each entry is then checked
 * against both results. Entries holding a proc macro expression instead of an id are left out of
 * the query and skipped in the checks, since no record can be looked up for them. A missing
 * position is an error; a disabled position and a position without enabled people are warnings.
 */
package kd.bos.workflow.validation.validator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.validation.ValidationData;
import kd.bos.workflow.validation.ValidationDataCollator;
import kd.bos.workflow.validation.ValidationError;
import kd.bos.workflow.validation.ValidationInfo;
import kd.bos.workflow.validation.validator.DataValidatorImpl;
import kd.bos.workflow.validation.validator.util.ValidatorUtil;

public class PositionValidator extends DataValidatorImpl {


    @Override
    public void validate(ValidationDataCollator validationDataCollator, List<ValidationError> errors) {
        List<ValidationData> validationDatas = validationDataCollator.getPositions();

        if (WfUtils.isNotEmptyForCollection(validationDatas)) {

                Set<Long> positionIds = new HashSet<>(validationDatas.size());

                validationDatas.forEach(validationData -> {
                    String positionIdStr = validationData.getPositionId();
                    // 表达式不是岗位ID，不参与查询
                    Optional.ofNullable(positionIdStr).filter(id -> !id.matches("\\$?\\{\\s*proc\\..+?\\}"))
                            .ifPresent(userId -> positionIds.add(Long.valueOf(userId)));
                });

                DynamicObjectCollection positionObjects = QueryServiceHelper.query("bos_position",
                        "id,enable,name",
                        new QFilter[]{new QFilter("id", "in", positionIds)});
                Map<String, DynamicObject> positions = new HashMap<>(positionObjects.size());
                positionObjects.forEach(p -> {
                    DynamicObject object = positions.put(p.getString("id"), p);
                });

                Map<Long, Set<DynamicObject>> peopleUnderPosition = UserServiceHelper.getPeopleUnderPosition(positionIds);
                ValidationInfo vInfo;
                String info;
                for (ValidationData validationData : validationDatas) {
                    String positionId = validationData.getPositionId();
                    // Rows are keyed by id string, so the lookup uses the raw position value. A
                    // null position value finds nothing and is reported as missing.
                    DynamicObject positionInfo = positions.get(positionId);
                    vInfo = validationData.getValidationInfo();
                    info = vInfo.getInfo();
                    //表达式动态的拿不到数据不校验。
                    boolean isMacroExpression = positionId != null && positionId.matches("\\$?\\{\\s*proc\\..+?\\}");
                    if (isMacroExpression) {
                        continue;
                    }
                    if (positionInfo == null) {
                        ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                        info = ValidatorUtil.strConcat(info, ResManager.loadKDString("不存在", "UserValidator_0", "bos-wf-engine", new Object[0]));
                        validationError.setInfo(info);
                        errors.add(validationError);
                        // A missing position skips the people check, which also keeps Long.valueOf
                        // below from seeing a value that was never queried.
                        continue;
                    } else {
                        if (!positionInfo.getBoolean("enable")) {
                            ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                            // The disabled warning builds its own string, so info stays unsuffixed
                            // for the people warning that may follow. A disabled position can
                            // therefore yield two warnings.
                            String info1 = ValidatorUtil.strConcat(info, ResManager.loadKDString("未启用", "UserValidator_1", "bos-wf-engine", new Object[0]));
                            validationError.setInfo(info1);
                            validationError.setInfoType("warning");
                            errors.add(validationError);
                        }
                    }
                    Set<DynamicObject> users = peopleUnderPosition.get(Long.valueOf(positionId));
                    List<DynamicObject> enablePeople = new ArrayList<>(1);
                    if (WfUtils.isNotEmptyForCollection(users)) {
                        enablePeople = users.stream().filter(user -> user.getBoolean("enable")).collect(Collectors.toList());
                    }
                    // Fires when none of the position's people has enable set, including when it
                    // has no people at all.
                    if(WfUtils.isEmptyForCollection(enablePeople)) {
                        ValidationError validationError = ValidatorUtil.getValidationError(vInfo);
                        info = ValidatorUtil.strConcat(info, ResManager.loadKDString("下的所有人员全部没有启用","PositionValidator_0", "bos-wf-engine", new Object[0]));
                        validationError.setInfo(info);
                        validationError.setInfoType("warning");
                        errors.add(validationError);
                    }

                }

        }

    }


}
