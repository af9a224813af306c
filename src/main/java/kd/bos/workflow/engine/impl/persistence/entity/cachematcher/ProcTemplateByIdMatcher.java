/*
 * Cache filter that keeps a process template only when the query parameter is a Long equal to the
 * template's id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;

/**
 * @description 根据id获取模板的cache中获取
 */
public class ProcTemplateByIdMatcher extends CachedEntityMatcherAdapter<ProcTemplateEntity> {

    @Override
    public boolean isRetained(ProcTemplateEntity entity, Object param) {
        // Any non-Long parameter matches nothing, including null, or an Integer with the same
        // numeric value, because Long.equals returns false for other types.
        if (param instanceof Long) {
            Long templateId = (Long) param;
            return templateId.equals(entity.getId());
        }
        return false;
    }
}
