/*
 * Looks up a process instance id linked to a business key through the circulate relation records,
 * returning null when the key has no relation.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;

public class GetProcInstIdFromBillRelationCmd implements Command<Long> {
    private String businessKey;

    public GetProcInstIdFromBillRelationCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        CirculateRelationEntityManager manager = commandContext.getCirculateRelationEntityManager();
        EntityQueryBuilder<CirculateRelationEntity> queryBuilder = manager.createQueryBuilder();
        String orderBy = String.format("%s asc", "procinstid");
        // Sorting procinstid ascending with a limit of 1 returns the smallest matching process
        // instance id, not the most recent one.
        queryBuilder.addFilter("businesskey", this.businessKey).orderBy(orderBy).setLimit(1);
        List<CirculateRelationEntity> result = manager.findByQueryBuilder(queryBuilder);
        // A null or empty result yields null rather than an exception.
        if ((result == null) || (result.isEmpty())) {
            return null;
        }
        return result.get(0).getProcinstId();
    }
}
