/*
 * Describes one workflow comparison operator. It carries the base CompareTypeDto settings (id,
 * name, input and multi-value flags, group, input control type, number and between flags) and adds
 * workflow extras: a linked entity id, combo items, the parser class name, an operand control
 * type, an extended key and a flag for hiding the expression component. Its three constructors
 * fill the base settings in different ways: every value given explicitly, fixed defaults for
 * registered operators, or copied from an existing CompareTypeDto. WfCompareTypeRegister builds
 * these objects and hands them to the parser factory and CompareTypesUtils.
 */
package kd.bos.workflow.engine.comparetype;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.form.field.ComboItem;

/**
 * 扩展比较符传输类，用于从注册获取相关信息
 *
 */
public class WfCompareTypeDto extends CompareTypeDto {

    private static final long serialVersionUID = 6783629472228275566L;

    /**
     * Entity the operand is linked to, such as wf_role. It is null for every operator
     * WfCompareTypeRegister puts under the multi key.
     */
    private String entityId;

    private List<ComboItem> items;

    /**
     * Fully qualified parser class name. WfCompareTypeRegister.init skips any dto where this is
     * empty and never registers it.
     */
    private String className;

    private String controlType;

    /**
     * Also required by WfCompareTypeRegister.init: a dto with an empty extended key is not
     * registered.
     */
    private String extendedKey;

    /**
     * Boxed, so it can be null. The no-arg constructor and setIsHideExp(null) leave it null, while
     * two of the other constructors fix it to false.
     */
    private Boolean isHideExp;

    public WfCompareTypeDto() {
        super();
    }

    /**
     * 维护指明类型的扩展比较符
     *
     * @param id 扩展比较符标识
     * @param name 扩展比较符名称
     * @param isNeedInput 是否需要输入值
     * @param value 比较值
     * @param groupId 比较符分组
     * @param inputCtlType 输入控件类型
     * @param isFieldCompare 字段之间进行比较
     * @param isMulti 是否支持多值
     * @param entityId 实体标识，连接操作
     * @param items 枚举选项卡支持
     * @param className 比较符解析类
     * @param controlType 比对操作数型控件类型
     * @param extendedKey 要比对操作数的属性名，例如：出差单申请人-申请人时，extendedKey为：bos_user。
     */
    public WfCompareTypeDto(String id, LocaleString name, boolean isNeedInput, String value, int groupId,
        int inputCtlType, boolean isMulti, boolean isFieldCompare, boolean isNumber, boolean isBetween,
        String entityId, List<ComboItem> items, String className, String controlType, String extendedKey) {
        // The signature takes isMulti before isFieldCompare, then isNumber and isBetween, so
        // positional callers must follow the signature rather than the parameter list above.
        this.setId(id);
        this.setName(name);
        this.setNeedInput(isNeedInput);
        this.setValue(value);
        this.setGroupId(groupId);
        this.setInputCtlType(inputCtlType);
        this.setFieldCompare(isFieldCompare);
        this.setMulti(isMulti);
        this.setNumber(isNumber);
        this.setBetween(isBetween);

        // This constructor never hides the expression component.
        this.isHideExp = false;
        this.entityId = entityId;
        this.items = items;
        this.className = className;
        this.controlType = controlType;
        this.extendedKey = extendedKey;
    }

    /**
     * 维护特定的比较符，只要维护实体标识和要连接的编码即可
     *
     * @param id 比较符唯一标识
     * @param name 比较符显示名称
     * @param isNeedInput 是否需要进行录入数值
     * @param isMulti 是否支持多值
     * @param entityId 实体标识，用于实现连接
     * @param items 枚举选项
     * @param className 比较符解析类
     * @param controlType 比对操作数型控件类型
     * @param extendedKey 要比对操作数的属性名，例如：出差单申请人-申请人时，extendedKey为：bos_user。
     * @param isHideExp 是否隐藏表达式组件
     */
    public WfCompareTypeDto(String id, LocaleString name, boolean isNeedInput, boolean isMulti, String entityId,
        List<ComboItem> items, String className, String controlType, String extendedKey, Boolean isHideExp) {
        this.setId(id);
        this.setName(name);
        this.setNeedInput(isNeedInput);
        // Only id, name, needInput and multi come from the caller. Value becomes "", group and
        // input control type become 0, and field-compare, number and between become false.
        this.setValue("");
        this.setGroupId(0);
        this.setInputCtlType(0);
        this.setFieldCompare(false);
        this.setMulti(isMulti);
        this.setNumber(false);
        this.setBetween(false);

        // The caller's Boolean is stored as given, so null is kept.
        this.isHideExp = isHideExp;

        this.entityId = entityId;
        this.items = items;
        this.className = className;
        this.controlType = controlType;
        this.extendedKey = extendedKey;
    }

    /**
     * Copies the ten base settings from dto one by one, then adds the workflow extras. dto must be
     * non-null, and isHideExp is fixed to false.
     */
    public WfCompareTypeDto(CompareTypeDto dto, String entityId, List<ComboItem> items, String className,
        String controlType, String extendedKey) {
        this.setId(dto.getId());
        this.setName(dto.getName());
        this.setNeedInput(dto.isNeedInput());
        this.setValue(dto.getValue());
        this.setGroupId(dto.getGroupId());
        this.setInputCtlType(dto.getInputCtlType());
        this.setFieldCompare(dto.isFieldCompare());
        this.setMulti(dto.isMulti());
        this.setNumber(dto.isNumber());
        this.setBetween(dto.isBetween());

        this.isHideExp = false;

        this.entityId = entityId;
        this.items = items;
        this.className = className;
        this.controlType = controlType;
        this.extendedKey = extendedKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getExtendedKey() {
        return extendedKey;
    }

    public void setExtendedKey(String extendedKey) {
        this.extendedKey = extendedKey;
    }

    /**
     * Can return null, and unboxing a null result into a boolean throws NullPointerException.
     */
    public Boolean getIsHideExp() {
        return isHideExp;
    }

    public void setIsHideExp(Boolean isHideExp) {
        this.isHideExp = isHideExp;
    }

}
