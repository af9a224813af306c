/*
 * Declares three category operations: listing all categories with chosen fields, finding one by
 * application id, and building an entity from a DynamicObject.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcTemplateCategoryEntityManager extends EntityManager<ProcTemplateCategoryEntity> {

    List<ProcTemplateCategoryEntity> findAllProcTemplateCategories(String selectProperties);

    ProcTemplateCategoryEntity createProcTemplateCategory(DynamicObject dynamicObject);

    ProcTemplateCategoryEntity findProcTemplateCategoryByAppId(String applicationId, String selectProperties);
}
