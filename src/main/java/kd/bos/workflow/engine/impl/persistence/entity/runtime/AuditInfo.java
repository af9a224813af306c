/*
 * Carries the outcome of an audit step: a countersign flag, a localized message, an auto-audit
 * flag and an audit code string. It is a plain mutable holder with no checks on its values.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 审核信息封装实体类。
 */
public class AuditInfo {

    private boolean noNeedCountersign;
    private ILocaleString auditMsg;
    /**
     * Defaults to false; only the setter changes it, since neither constructor takes it.
     */
    private boolean autoAudit;
    /** 审核编码值，插件返回值时候可用，比如审核成功，如返回A 审核不通过，返回B等 */
    private String auditNumber;

    public AuditInfo() {
    }

    /**
     * This constructor leaves autoAudit false and auditNumber null.
     */
    public AuditInfo(boolean noNeedCountersign, ILocaleString auditMsg) {
        this.noNeedCountersign = noNeedCountersign;
        this.auditMsg = auditMsg;
    }
    /**
     * 执行单据转审核操作之前是否需要进行会签校验
     */
    public boolean isNoNeedCountersign() {
        return noNeedCountersign;
    }
    /**
     * 执行单据转审核操作之前是否需要进行会签校验
     */
    public void setNoNeedCountersign(boolean noNeedCountersign) {
        this.noNeedCountersign = noNeedCountersign;
    }

    public ILocaleString getAuditMsg() {
        return auditMsg;
    }

    public void setAuditMsg(ILocaleString auditMsg) {
        this.auditMsg = auditMsg;
    }

    public boolean isAutoAudit() {
        return autoAudit;
    }

    public void setAutoAudit(boolean autoAudit) {
        this.autoAudit = autoAudit;
    }

    public String getAuditNumber() {
        return auditNumber;
    }

    public void setAuditNumber(String auditNumber) {
        this.auditNumber = auditNumber;
    }

    
}
