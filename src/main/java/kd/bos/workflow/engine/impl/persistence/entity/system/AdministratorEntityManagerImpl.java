/*
 * Loads administrator records from wf_administrator and works out which users administer a process
 * definition. findAdminsByProcessDefinitionId takes the definition's organization and collects the
 * active administrators attached to it. It then walks up the organization tree through
 * addRelateAdminsWithoutGlobal, keeping an administrator of a higher organization only when that
 * entry includes subordinate organizations. findAdminsByOrgId runs the query for one organization
 * and applies that entry check. Global administrators, queried with org id 0, are used only when
 * no other user was found.
 */
package kd.bos.workflow.engine.impl.persistence.entity.system;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

/**
 * 流程管理员特权实体管理实现类
 */
public class AdministratorEntityManagerImpl extends AbstractEntityManager<AdministratorEntity> implements AdministratorEntityManager {
    private static Log logger = LogFactory.getLog(AdministratorEntityManagerImpl.class);

    public AdministratorEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends AdministratorEntity> getManagedEntityClass() {
        return AdministratorEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        return "wf_administrator";
    }

    @Override
    public String getSelectFields() {
        return "id, userid, type, busappid, busprocessid, status, createdate, modifydate, orgentry.orgid, orgentry.includesuborg, orgentry.orgtype";
        }

    @Override
    public Set<Long> findAdminsByProcessDefinitionId(Long id) {
        // This is a set, so a user found through several organizations or entries is returned
        // once.
        Set<Long> userIds = new HashSet<>();

        // 获取组织的管理员
        ProcessDefinitionEntity processDefinitionEntity = processEngineConfiguration.getProcessDefinitionEntityManager().findById(id);
        if (processDefinitionEntity != null) {
            Long orgId = processDefinitionEntity.getOrgUnitId();
            // An empty org id returns the empty set at once, so the global fallback below is
            // skipped.
            if (WfUtils.isEmpty(orgId)) {
                return userIds;
            }
            List<Long> orgUserIds = findAdminsByOrgId(orgId, false);
            userIds.addAll(orgUserIds);

            // 获取上级组织的管理员
            int level = 0;  // 递归层级，达到10层时停止向上查找
            // This call queries orgId again, this time with the include-subordinate check; the set
            // merges any users already found.
            addRelateAdminsWithoutGlobal(userIds, orgId, level);
        }

        // 获取全局管理员
        if (userIds.isEmpty()) {
            // Also reached when the process definition is not found, because userIds is still
            // empty then.
            List<Long> globalUserIds = findAdminsByOrgId(0L, false);
            userIds.addAll(globalUserIds);
        }

        return userIds;
    }

    /**
     * Each call raises level before it queries, and level is passed by value, so sibling superiors
     * recurse from the same depth. Starting from 0, calls run with level 1 through 10: the
     * starting organization plus at most nine ancestors on one chain are queried. The call at
     * level 10 returns on its first non-zero superior.
     */
    private void addRelateAdminsWithoutGlobal(Set<Long> userIds, Long orgId, int level) {
        // 获取组织的管理员
        level++;
        List<Long> orgUserIds = findAdminsByOrgId(orgId, true);
        userIds.addAll(orgUserIds);

        // 获取上级组织的管理员
        List<Long> superiorOrgIds = OrgServiceHelper.getSuperiorOrgs(orgId);
        if (superiorOrgIds != null && !superiorOrgIds.isEmpty()) {
            for (Long superiorOrgId : superiorOrgIds) {
                // Superior id 0 is not walked; the org id 0 query is used only for the global
                // fallback in findAdminsByProcessDefinitionId.
                if (superiorOrgId == 0L) {
                    continue;
                }
                if (level >= 10) {
                    logger.warn(String.format("%s: %s %s", "查找相关管理员递归至最大允许级数", level, "退出"));
                    return;
                }
                addRelateAdminsWithoutGlobal(userIds, superiorOrgId, level);
            }
        }
    }

    private List<Long> findAdminsByOrgId(Long orgId, boolean isSuperOrg) {
        List<Long> userIds = new ArrayList<>();

        EntityQueryBuilder<AdministratorEntity> queryBuilder = createQueryBuilder();
        if(WfUtils.isNotEmpty(orgId)){
            queryBuilder.addFilter("orgentry.orgid", "=", orgId);
        }
        queryBuilder.addFilter("status", "=", '1');
        List<AdministratorEntity> administratorEntities = findByQueryBuilder(queryBuilder);

        if (administratorEntities != null && !administratorEntities.isEmpty()) {
            for (AdministratorEntity administratorEntity : administratorEntities) {
                DynamicObjectCollection entries = administratorEntity.getOrgEntry();
                if (entries == null || entries.isEmpty()) {
                    userIds.add(administratorEntity.getUserId());
                } else {
                    // 组织下的管理员，判断是否包含下级
                    if(WfUtils.isNotEmpty(orgId)){
                        for (DynamicObject entry : entries){
                            // A row counts only if its organization id equals orgId. For the
                            // starting organization (isSuperOrg false) any such row counts; for a
                            // superior one the row must have includesuborg set. A user with two
                            // matching rows is added to this list twice.
                            if (orgId.equals(((DynamicObject)entry.get("orgid")).get("id")) && (!isSuperOrg || entry.getBoolean("includesuborg"))) {
                                // 上级有效，或不用包含下级
                                userIds.add(administratorEntity.getUserId());
                            }
                        }
                    }
                }
            }
        }
        return userIds;
    }
}
