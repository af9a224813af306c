/*
 * Package-private holder that pairs the person a delegation started from with the trustee id it
 * resolved to, plus the delegation setting that produced the pairing. All three values can be
 * replaced through setters after construction.
 */
package kd.bos.workflow.engine.task;

import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;

class TrusteeInfo {
    /**
     * 受托人Id
     */
    private Long trusteeId;
    /**
     * 原始的人员Id
     */
    private Long origianlTrusteeId;

    private DelegateSettingEntity delegateSetting;


    /**
     * The original person id comes first in the argument list, ahead of the trustee id, which is
     * not the field order.
     */
    public TrusteeInfo(Long origianlTrusteeId, Long trusteeId, DelegateSettingEntity delegateSetting) {
        this.trusteeId = trusteeId;
        this.origianlTrusteeId = origianlTrusteeId;
        this.delegateSetting = delegateSetting;
    }


    public Long getTrusteeId() {
        return trusteeId;
    }

    public void setTrusteeId(Long trusteeId) {
        this.trusteeId = trusteeId;
    }
    public DelegateSettingEntity getDelegateSetting() {
        return delegateSetting;
    }

    public void setDelegateSetting(DelegateSettingEntity delegateSetting) {
        this.delegateSetting = delegateSetting;
    }

    public Long getOrigianlTrusteeId() {
        return origianlTrusteeId;
    }

    public void setOrigianlTrusteeId(Long origianlTrusteeId) {
        this.origianlTrusteeId = origianlTrusteeId;
    }
}
