/*
 * Declares the runtime parse log manager: on top of the generic entity manager, it adds a paged
 * list query taking a log model string and a matching count, both driven by QFilter arrays.
 */
package kd.bos.workflow.engine.impl.log.manager;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.log.entity.RuntimeParseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 运行时解析行为类
 *
 */
 
 public interface RuntimeParseLogManager extends EntityManager<RuntimeParseLogEntity> {
    List<RuntimeParseLogEntity> getParseLogListDataByEntityNumANdBillNo(int start, int limit, QFilter[] qFilters, String logModel);
    int getParseLogCountByEntityNumANdBillNo(QFilter[] qFilters);
}
