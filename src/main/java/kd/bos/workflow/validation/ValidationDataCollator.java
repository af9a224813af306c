/*
 * Holds collected ValidationData records split into one list per kind, mirroring the types in
 * ValidationDataTypeConstant. ExecDataValidatorImpl passes one collator to every data validator,
 * so all of them read the same lists. It is a plain bean: whoever builds it sets each list, and a
 * list that is never set stays null.
 */
package kd.bos.workflow.validation;

import java.util.List;

/**
 *
 * 流程定义校验数据整理器
 *
 */
public class ValidationDataCollator {
    /**
     * 表单
     */
    private List<ValidationData> bills;

    /**
     * 标题
     */
    private List<ValidationData> summarys;

    /**
     * 快速脚本
     */
    private List<ValidationData> ks;

    /**
     * 表单操作
     */
    private List<ValidationData> operations;

    /**
     * 流程视图操作实现
     */
    private List<ValidationData> extItfs;

    /**
     * 角色
     */
    private List<ValidationData> roles;

    /**
     * 人员
     */
    private List<ValidationData> userIds;

    /**
     * 所属组织
     */
    private List<ValidationData> orgs;

    /**
     * 条件规则
     */
    private List<ValidationData> rules;

    /**
     * 子流程表单
     */
    private List<ValidationData> billCallActivity;

    /**
     * 子流程表单同步字段
     */
    private List<ValidationData> billField;

    /**
     * 默认规则
     */
    private List<ValidationData> defaultValidationData;

    /**
     * 职位
     */
    private List<ValidationData> positions;

    /**
     * Every accessor here passes lists by reference, so edits made through a returned list change
     * what the collator holds.
     */
    public List<ValidationData> getBillCallActivity() {
        return billCallActivity;
    }

    public void setBillCallActivity(List<ValidationData> billCallActivity) {
        this.billCallActivity = billCallActivity;
    }

    /**
     * The list for condition rules is named rules, while the matching type constant is CONDRULE;
     * likewise summarys pairs with BIllSUMMARY.
     */
    public List<ValidationData> getRules() {
        return rules;
    }

    public void setRules(List<ValidationData> rules) {
        this.rules = rules;
    }

    public List<ValidationData> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<ValidationData> orgs) {
        this.orgs = orgs;
    }

    public List<ValidationData> getBills() {
        return bills;
    }

    public void setBills(List<ValidationData> bills) {
        this.bills = bills;
    }

    public List<ValidationData> getSummarys() {
        return summarys;
    }

    public void setSummarys(List<ValidationData> summarys) {
        this.summarys = summarys;
    }

    public List<ValidationData> getKs() {
        return ks;
    }

    public void setKs(List<ValidationData> ks) {
        this.ks = ks;
    }

    public List<ValidationData> getOperations() {
        return operations;
    }

    public void setOperations(List<ValidationData> operations) {
        this.operations = operations;
    }

    public List<ValidationData> getExtItfs() {
        return extItfs;
    }

    public void setExtItfs(List<ValidationData> extItfs) {
        this.extItfs = extItfs;
    }

    public List<ValidationData> getRoles() {
        return roles;
    }

    public void setRoles(List<ValidationData> roles) {
        this.roles = roles;
    }

    public List<ValidationData> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<ValidationData> userIds) {
        this.userIds = userIds;
    }

    public List<ValidationData> getBillField() {
        return billField;
    }

    public void setBillField(List<ValidationData> billField) {
        this.billField = billField;
    }

    /**
     * Like every list here, it is null until set, so readers must check it before iterating.
     */
    public List<ValidationData> getDefaultValidationData() {
        return defaultValidationData;
    }

    public void setDefaultValidationData(List<ValidationData> defaultValidationData) {
        this.defaultValidationData = defaultValidationData;
    }

    public List<ValidationData> getPositions() {
        return positions;
    }

    public void setPositions(List<ValidationData> positions) {
        this.positions = positions;
    }
}
