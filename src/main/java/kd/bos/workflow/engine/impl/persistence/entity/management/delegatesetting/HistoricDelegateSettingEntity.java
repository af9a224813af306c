/*
 * Extends a delegation setting with one extra value, a delegate id under the key "delegateid".
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

public interface HistoricDelegateSettingEntity extends DelegateSettingEntity {

    String DELEGATEID = "delegateid";

    Long getDelegateId();

    void setDelegateId(Long delegateId);

}
