/*
 * Cache filter that keeps a process template when the parameter is a collection containing the
 * template's id; any other parameter type matches nothing.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Collection;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;

public class ProcTemplatesByIdsMatcher extends CachedEntityMatcherAdapter<ProcTemplateEntity> {

    @Override
    public boolean isRetained(ProcTemplateEntity entity, Object param) {
        if (param instanceof Collection) {
            Collection<Long> templateIds = (Collection<Long>) param;
            // The null check keeps a template without an id from matching; contains uses element
            // equals, so the ids must be of the id's own type, e.g. Long 5 will not find Integer
            // 5.
            return entity.getId() != null && templateIds.contains(entity.getId());
        }
        return false;
    }
}
