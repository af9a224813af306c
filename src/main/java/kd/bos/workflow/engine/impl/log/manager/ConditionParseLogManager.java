/*
 * Declares the manager for condition parse log entities: paged filter queries with a separate
 * count over the same filters, insertion from an InsertConditionParseLogParam that returns the
 * created entity, and deletion either by source bill id and brief, which returns a long, or for a
 * JobEntity.
 */
package kd.bos.workflow.engine.impl.log.manager;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.log.entity.ConditionParseLogEntity;
import kd.bos.workflow.engine.impl.log.pojo.InsertConditionParseLogParam;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public interface ConditionParseLogManager extends EntityManager<ConditionParseLogEntity> {

    int count(QFilter[] qFilterArr);

    List<ConditionParseLogEntity> findByQueryFilters(int page, int limit, QFilter[] qFilterArr);

    ConditionParseLogEntity insert(InsertConditionParseLogParam param);

    long delete(String sourceBillId, String brief);

    void delete(JobEntity jobEntity);
}
