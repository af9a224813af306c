/*
 * Declares a relation record, keyed by a process number, that pairs two snapshots of a process.
 * Each snapshot holds a version string plus model, process definition and resource ids, one set
 * exposed through the Original accessors and the other through the New accessors.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ResourceRelationEntity extends Entity {

    String getProcNumber();

    void setProcNumber(String procNumber);

    String getOriginalVersion();

    void setOriginalVersion(String originalversion);

    Long getOriginalModelId();

    void setOriginalModelId(Long originalModelId);

    Long getOriginalProcdefId();

    void setOriginalProcdefId(Long originalProcdefId);

    Long getOriginalResourceId();

    void setOriginalResourceId(Long originalResourceId);

    String getNewVersion();

    void setNewVersion(String newVersion);

    Long getNewModelId();

    void setNewModelId(Long newModelId);

    Long getNewProcdefId();

    void setNewProcdefId(Long newProcdefId);

    Long getNewResourceId();

    void setNewResourceId(Long newResourceId);
}
