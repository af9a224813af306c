/*
 * Loads organization type records by id and answers whether an organization or a user falls under
 * an enabled type. An organization matches an entry org directly, or through the subordinates of
 * entries flagged to include them, as returned by OrgUnitServiceHelper. A user matches when
 * UserServiceHelper.isUserBelongTo holds for any entry org.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class OrgTypeEntityManagerImpl extends AbstractEntityManager<OrgTypeEntity> implements OrgTypeEntityManager {

    public OrgTypeEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends OrgTypeEntity> getManagedEntityClass() {
        return OrgTypeEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Selects the entry row subfields by their entryentity paths, together with the header
        // fields.
        return "id,number,name,description,entryentity.orgid,entryentity.orgnumber,entryentity.includesubordinate,"
                + "status,enable,createdate,creater,modifier,modifydate";
    }

    @Override
    public String getEntityName() {
        return "wf_orgtype";
    }

    @Override
    public boolean isOrgBelongToOrgType(Long orgId, Long orgTypeId, String orgViewType) {
        // A null result from findById gives false in the private check.
        OrgTypeEntity orgTypeEntity = this.findById(orgTypeId);
        return isOrgBelongToOrgType(orgId, orgTypeEntity, orgViewType);
    }

    private Boolean isOrgBelongToOrgType(Long orgId, OrgTypeEntity orgTypeEntity, String orgViewType) {
        // Absent or disabled types never match. Example: entries A without subordinates and B with
        // them, and orgId C under B; neither A nor B equals C, so B is expanded and C found,
        // giving true.
        if (orgTypeEntity != null && orgTypeEntity.isEnable()) {
            List<OrgTypeEntryEntity> col = orgTypeEntity.getOrgTypeEntryEntities();
            Set<Long> orgIds = new HashSet<Long>(8);
            List<Long> inputs = new ArrayList<Long>(8);
            Long id = null;
            for (OrgTypeEntryEntity obj : col) {
                id = obj.getOrgid();
                // Entries without an org id are skipped, so they neither match nor get expanded.
                if (WfUtils.isEmpty(id)) {
                    continue;
                }
                if (id.equals(orgId)) {
                    return Boolean.TRUE;
                }
                if (obj.isIncludesubordinate()) {
                    inputs.add(id);
                }
            }
            // The subordinate lookup runs once for all flagged entries, and only when no direct
            // match returned earlier.
            if (!inputs.isEmpty()) {
                orgIds.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewType, inputs, false));
            }
            return orgIds.contains(orgId);
        }
        return Boolean.FALSE;
    }

    @Override
    public Boolean isUserBelongToOrgType(Long userId, Long orgTypeId) {
        OrgTypeEntity orgTypeEntity = this.findById(orgTypeId);
        // Checks each entry org in turn and returns on the first hit; the include-subordinate flag
        // is not read here.
        if (orgTypeEntity != null && orgTypeEntity.isEnable()) {
            List<OrgTypeEntryEntity> col = orgTypeEntity.getOrgTypeEntryEntities();
            Long id = null;
            for (OrgTypeEntryEntity obj : col) {
                id = obj.getOrgid();
                if (UserServiceHelper.isUserBelongTo(userId, id)) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }
}
