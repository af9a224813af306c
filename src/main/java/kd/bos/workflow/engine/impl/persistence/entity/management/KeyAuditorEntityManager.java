/*
 * Declares the key-auditor lookup that resolves auditor record ids to user ids.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface KeyAuditorEntityManager extends EntityManager<KeyAuditorEntity> {
    Set<Long> getPersonByKeyAuditor(List<Long> id);
}
