/*
 * Mutable record of one reference that a process definition makes and that needs checking, such as
 * a bill, operation, role, user, script, org, position or field. A type string tells which kind
 * the record is, and ValidationDataTypeConstant lists the values for it; each record fills only
 * the fields its kind uses. Element and process runners pass a list of these records to
 * collectValidationDatas, and ValidationDataCollator holds them in one list per kind.
 */
package kd.bos.workflow.validation;

import java.util.Map;

/**
 *
 * 校验数据
 *
 */
public class ValidationData {
    /**
     * 类型
     */
    private String type;

    /**
     * 标题
     */
    private String title;

    /**
     * 表单编号
     */
    private String billNumber;

    /**
     * 表单名称
     */
    private String billName;

    /**
     * 表单操作
     */
    private String billOperation;

    /**
     * 流程视图操作插件
     */
    private String extItf;

    /**
     * 标题规则
     */
    private String billSummary;

    /**
     * 角色编码
     */
    private String roleNumber;

    /**
     * 人员ID
     */
    private String userId;

    /**
     * 快速脚本
     */
    private String ksScript;

    /**
     * 单据组织
     */
    private String org;

    /**
     * 参数
     */
    private Map<String,Object> generalMap;
    /**
     * 子流程表单字段
     */
    private String billField;
    /**
     * 校验信息
     */
    private ValidationInfo validationInfo;

    /**
     * 职位ID
     */
    private String positionId;

    /**
     * 分录表单名称
     */
    private String entryBill;

    /**
     * Every field starts null and stays null until its setter runs; no accessor applies defaults
     * or checks, so readers must handle null for fields that a record's kind does not use.
     */
    public String getEntryBill() {
        return entryBill;
    }

    public void setEntryBill(String entryBill) {
        this.entryBill = entryBill;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public ValidationInfo getValidationInfo() {
        return validationInfo;
    }

    public void setValidationInfo(ValidationInfo validationInfo) {
        this.validationInfo = validationInfo;
    }

    public String getType() {
        return type;
    }

    /**
     * The type is a free string; nothing here checks it against ValidationDataTypeConstant, so any
     * value is stored as given.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillOperation() {
        return billOperation;
    }

    public void setBillOperation(String billOperation) {
        this.billOperation = billOperation;
    }

    public String getExtItf() {
        return extItf;
    }

    public void setExtItf(String extItf) {
        this.extItf = extItf;
    }

    public String getBillSummary() {
        return billSummary;
    }

    public void setBillSummary(String billSummary) {
        this.billSummary = billSummary;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getKsScript() {
        return ksScript;
    }

    public void setKsScript(String ksScript) {
        this.ksScript = ksScript;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the stored map itself, so changes the caller makes to it show up in this record.
     */
    public Map<String,Object> getGeneralMap() {
        return generalMap;
    }

    /**
     * Keeps the caller's map by reference; later changes to that map are visible through this
     * record.
     */
    public void setGeneralMap(Map<String,Object> generalMap) {
        this.generalMap = generalMap;
    }

    public String getBillField() {
        return billField;
    }

    public void setBillField(String billField) {
        this.billField = billField;
    }

    public String getPositionId() { return positionId; }

    public void setPositionId(String positionId) { this.positionId = positionId; }

}
