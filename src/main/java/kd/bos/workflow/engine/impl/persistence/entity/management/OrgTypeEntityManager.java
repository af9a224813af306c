package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 组织类型.
 *
 */
public interface OrgTypeEntityManager extends EntityManager<OrgTypeEntity> {

    /**
     * 判断组织是否属于组织类型.
     * 
     * @param orgId 组织ID.
     * @param orgTypeId 组织类型ID.
     * @param orgViewType 组织视图类型.
     * @return 是否属于.
     */
    boolean isOrgBelongToOrgType(Long orgId, Long orgTypeId, String orgViewType);

    /**
     * 判断人员是否属于组织类型.
     * 
     * @param userId 人员ID.
     * @param orgTypeId 组织类型ID.
     * @return 是否属于.
     */
    Boolean isUserBelongToOrgType(Long userId, Long orgTypeId);
}
