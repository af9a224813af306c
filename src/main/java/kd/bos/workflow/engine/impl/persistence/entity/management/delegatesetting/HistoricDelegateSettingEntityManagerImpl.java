/*
 * Manages history copies of delegation settings. It names the same wf_hidelegatesetting type that
 * HistoricDelegateSettingEntityImpl reports and builds entities of that class.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 委托设置历史实体管理器实现类
 *
 */
public class HistoricDelegateSettingEntityManagerImpl extends AbstractEntityManager<HistoricDelegateSettingEntity>
        implements HistoricDelegateSettingEntityManager {

    public HistoricDelegateSettingEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_hidelegatesetting";
    }

    @Override
    public Class<? extends HistoricDelegateSettingEntity> getManagedEntityClass() {
        return HistoricDelegateSettingEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Same columns as the live setting list plus delegateid, so the delegate id is read along
        // with the copied fields.
        return "id,delegateid,assignorid,trusteeid,scope,processdefinitionid,delegatenodeid,delegatenodename,entrabillid,delegaterule,delegateexpression," +
                "deleruleshowtext,sendmsgtoassignor,receivetodotask,delegatetodo,status,createdate,creatorid,modifydate,modifierid,starttime,endtime,islatestversion,source";
    }

}
