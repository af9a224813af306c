/*
 * Holds three identifiers, for a process definition, a scheme and a resource, which are fixed at
 * construction and exposed read-only through IModelModifyLog; there are no setters, so an instance
 * never changes after it is created.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

public class ModelModifyLogImpl implements IModelModifyLog {

    private Long procDefId;
    private Long schemeId;
    private Long resourceId;

    public ModelModifyLogImpl(Long procDefId, Long schemeId, Long resourceId) {
        this.procDefId = procDefId;
        this.schemeId = schemeId;
        this.resourceId = resourceId;
    }

    @Override
    public Long getProcDefId() {
        return procDefId;
    }

    @Override
    public Long getSchemeId() {
        return schemeId;
    }

    @Override
    public Long getResourceId() {
        return resourceId;
    }
}
