/*
 * Binds the generic AbstractEntityManager to ProcessEventEntityImpl and declares which fields it
 * loads. The number lookup builds one equality filter and passes it to findByQueryFilters.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ProcessEventManagerImpl extends AbstractEntityManager<ProcessEventEntity> implements ProcessEventManager {

    /**
     * 构造方法
     *
     * @param processEngineConfiguration
     */
    public ProcessEventManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends ProcessEventEntity> getManagedEntityClass() {
        return ProcessEventEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // The entry subfields are loaded together with the header, so getEntryentity on a loaded
        // entity can see its rows.
        return "id,eventnumber,number,eventname,eventdesc,enable,"
               + "entryentity.id, entryentity.entryid, entryentity.entrynumber, entryentity.entryname, "
               + "entryentity.entrydesc, entryentity.seq";
    }

    @Override
    public void insert(ProcessEventEntity entity) {
        super.insert(entity);
    }

    @Override
    public List<ProcessEventEntity> getProcessEventByNumber(int number){
        // Matches the "number" property, which ProcessEventEntityImpl exposes as getUniqueNumber.
        // The result is a list, not a single entity.
        QFilter q1 = new QFilter("number", "=", number);
        return findByQueryFilters(new QFilter[]{q1});
    }
}
