/*
 * Binds the generic AbstractEntityManager to node template groups by supplying the concrete entity
 * class and the list of properties to select. The engine configuration passes straight to the
 * superclass.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class NodeTemplateGroupEntityManagerImpl extends AbstractEntityManager<NodeTemplateGroupEntity> implements NodeTemplateGroupEntityManager {

    public NodeTemplateGroupEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    /**
     * Reports NodeTemplateGroupEntityImpl as the concrete class managed here.
     */
    @Override
    public Class<? extends NodeTemplateGroupEntity> getManagedEntityClass() {
        return NodeTemplateGroupEntityImpl.class;
    }

    /**
     * Joins ten property names with commas and no spaces. The result is
     * "number,parent,name,creator,modifier,status,enable,isinitialization,masterid,sequence". The
     * format has ten %s slots, so adding a field means adding both a slot and an argument.
     */
    @Override
    public String getSelectFields() {
        return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                NodeTemplateGroupEntityConstants.NUMBER,
                NodeTemplateGroupEntityConstants.PARENT,
                NodeTemplateGroupEntityConstants.NAME,
                NodeTemplateGroupEntityConstants.CREATOR,
                NodeTemplateGroupEntityConstants.MODIFIER,
                NodeTemplateGroupEntityConstants.STATUS,
                NodeTemplateGroupEntityConstants.ENABLE,
                NodeTemplateGroupEntityConstants.ISINITIALIZATION,
                NodeTemplateGroupEntityConstants.MASTERID,
                NodeTemplateGroupEntityConstants.SEQUENCE);
    }
}
