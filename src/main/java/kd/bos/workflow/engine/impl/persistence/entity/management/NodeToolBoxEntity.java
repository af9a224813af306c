/*
 * Declares the accessors for a node toolbox record: number, localized name, org, cloud and app
 * ids, creator, and the node template entry rows. The entry rows are exposed as a
 * DynamicObjectCollection rather than as typed entities.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface NodeToolBoxEntity extends Entity {
    public String getNumber();

    public void setNumber(String number);

    public ILocaleString getName();

    public void setName(ILocaleString name);

    public Long getOrgId();

    public void setOrgId(Long orgId);
    
    public String getCloudId();

    public void setCloudId(String cloudId);
    
    public String getAppId() ;

    public void setAppId(String appId);
    
    public Long getCreatorId();

    public void setCreatorId(Long creatorId);
    
    public DynamicObjectCollection getNodeTemplateEntry();

    public void setNodeTemplateEntry(DynamicObjectCollection collection);
}
