/*
 * Declares a release-log record for a process template: the template as an object and as an id, a
 * version number, the old and new resource ids, the creator, and a creation date redeclared from
 * Entity.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ProcTemplateReleaseLogEntity extends Entity {

    DynamicObject getProcTpl();

    Long getProcTplId();

    void setProcTplId(Long procTplId);

    int getVersion();

    void setVersion(int version);

    Long getOldResourceId();

    void setOldResourceId(Long resourceId);

    Long getNewResourceId();

    void setNewResourceId(Long resourceId);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    @Override
    Date getCreateDate();

    @Override
    void setCreateDate(Date createTime);
}
