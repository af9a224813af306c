/*
 * Binds change log records to the wf_basechangelogs entity, loaded as BaseChangeLogsEntityImpl,
 * with queries reading the fields listed in getSelectFields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class BaseChangeLogsEntityManagerImpl  extends AbstractEntityManager<BaseChangeLogsEntity> implements BaseChangeLogsEntityManager {
    public BaseChangeLogsEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends BaseChangeLogsEntity> getManagedEntityClass() {
        return BaseChangeLogsEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_basechangelogs";
    }

    @Override
    public String getSelectFields() {
        // Unlike getPersistentState, this list also reads showdetail, modifier and modifydate.
        return "id, baseformid, type, op, title, detail, showdetail, modifier, modifydate";
    }


}
