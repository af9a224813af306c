/*
 * Returns the configuration schemes linked to a process definition id through
 * getSchemesByProcDefId. The caller chooses the checkCache flag, unlike the variant that fixes it
 * to true.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

public class GetDynamicConfigSchemesByProcDefId implements Command<List<DynamicConfigSchemeEntity>>, Serializable {

    private static final long serialVersionUID = 1L;
    private Long procDefId;
    /**
     * Forwarded unchanged; what it changes is decided inside the scheme manager.
     */
    private boolean checkCache;

    public GetDynamicConfigSchemesByProcDefId(Long procDefId, boolean checkCache) {
        this.procDefId = procDefId;
        this.checkCache = checkCache;
    }

    @Override
    public List<DynamicConfigSchemeEntity> execute(CommandContext commandContext) {
        return commandContext.getDynamicConfigSchemeEntityManager().getSchemesByProcDefId(this.procDefId, checkCache);
    }

}
