/*
 * Manager contract for process event entities that adds a lookup by integer unique number.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcessEventManager extends EntityManager<ProcessEventEntity> {
    List<ProcessEventEntity> getProcessEventByNumber(int number);
}
