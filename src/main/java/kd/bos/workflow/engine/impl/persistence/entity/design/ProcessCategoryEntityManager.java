/*
 * Manager contract for process categories, adding lookups to the generic entity manager.
 * Categories can be found by application id or as the single root, and can be listed as raw
 * records or as entities. getOrCreateCategory returns a package's category id and creates the
 * category when it is missing.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ProcessCategoryEntityManager extends EntityManager<ProcessCategoryEntity> {

    /**
     * Returns only the category id, for callers such as model category resolution that need no
     * other field.
     */
    Long getProcateIdByApplicationId(String applicationId);

    ProcessCategoryEntity getProcessCategoryByApplicationId(String applicationId);

    /**
     * 获取最顶级唯一的分类
     * @return
     */
    ProcessCategoryEntity getRootEntity();

    /**
     * 查询全部流程分类数据
     * @return
     */
    DynamicObject[] getAllProcessCategory();

    /**
     * 查询流程分类
     * @return
     */
    List<ProcessCategoryEntity> getAllProcessCategoryEntity();

    /**
     * 获取流程包下的分类（没有则创建）
     * @param pkgName
     * @param pkgNumber
     * @param pkgApplicationId
     * @return
     */
    Long getOrCreateCategory(String pkgName, String pkgNumber, String pkgApplicationId);
}
