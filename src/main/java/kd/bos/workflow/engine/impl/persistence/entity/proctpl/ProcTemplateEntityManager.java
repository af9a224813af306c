/*
 * Declares template lookups by a single id, by a collection of ids with optional select fields,
 * and by category id, on top of the generic EntityManager operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.Collection;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcTemplateEntityManager extends EntityManager<ProcTemplateEntity> {

    ProcTemplateEntity getProcTemplateById(Long templateId);

    List<ProcTemplateEntity> getProcTemplatesByIds(Collection<Long> templateIds, String detailSelectFields);

    List<ProcTemplateEntity> getProcTemplatesByCategoryId(Long categoryId, String selectFields);
}
