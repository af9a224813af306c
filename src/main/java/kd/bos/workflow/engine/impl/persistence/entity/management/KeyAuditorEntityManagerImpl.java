/*
 * Loads key-auditor records by id and merges the user ids from their entries into one set, using
 * the columns listed in getSelectFields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class KeyAuditorEntityManagerImpl extends AbstractEntityManager<KeyAuditorEntity> implements KeyAuditorEntityManager {

    public KeyAuditorEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends KeyAuditorEntity> getManagedEntityClass() {
        return KeyAuditorEntityImpl.class;
    }
    @Override
    public String getSelectFields() {
        // keyauditor must stay in this list, since getUser reads that entry collection from each
        // loaded entity.
        return "id, number, name, orgUnit, keyauditor, description";
    }

    @Override
    public Set<Long> getPersonByKeyAuditor(List<Long> id) {
        Set<Long> person = new HashSet<>(0);
        List<KeyAuditorEntity> entityList = this.findByQueryFilters(new QFilter[]{ new QFilter("id", "in", id) });
        // A user found in several records, or twice in one record, is added once; when no record
        // matches, the result is an empty set.
        for (KeyAuditorEntity entity : entityList) {
            person.addAll(entity.getUser());
        }
        return person;
    }
}
