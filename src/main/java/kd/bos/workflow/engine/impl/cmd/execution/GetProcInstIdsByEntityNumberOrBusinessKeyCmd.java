/*
 * Returns one page of historic process instance ids matched by entity number, business key or
 * both. An empty criterion pair or a non-positive limit returns an empty list without querying.
 * Otherwise each non-empty value adds one equality filter, and the query selects only the id
 * field. Its result is then turned into a List<Long>.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;

/**
 * 根据实体编码或业务主键获取流程实例Id列表
 */
public class GetProcInstIdsByEntityNumberOrBusinessKeyCmd implements Command<List>, Serializable {
    private static final long serialVersionUID = 1L;
    private int start;
    private int limit;
    private String entityNumber;
    private String businessKey;

    public GetProcInstIdsByEntityNumberOrBusinessKeyCmd(int start, int limit, String entityNumber, String businessKey) {
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
        this.start = start;
        this.limit = limit;
    }

    @Override
    public List<Long> execute(CommandContext commandContext) {
        // With neither criterion the filter list would be empty and the query unfiltered, so it
        // returns an immutable empty list instead. A limit of 0 or less returns the same list.
        if (limit <= 0 || (WfUtils.isEmpty(entityNumber) && WfUtils.isEmpty(businessKey))) {
            return Collections.emptyList();
        }
        // Caps the page size at 10000. The cap is written back to the field, so an instance that
        // is executed again keeps the reduced limit.
        if (limit > 10000) {
            limit = 10000;
        }
        List<QFilter> filters = new ArrayList<>(2);
        if (WfUtils.isNotEmpty(entityNumber)) {
            QFilter f1 = new QFilter("entitynumber", "=", entityNumber);
            filters.add(f1);
        }
        if (WfUtils.isNotEmpty(businessKey)) {
            QFilter f1 = new QFilter("businessKey", "=", businessKey);
            filters.add(f1);
        }
        EntityQueryBuilder eb = commandContext.getHistoricProcessInstanceEntityManager().createQueryBuilder();
        QFilter[] qFilters = filters.toArray(new QFilter[0]);
        eb.setSelectFields("id");
        eb.addFilters(qFilters);
        eb.setStart(start).setLimit(limit);
        List<HistoricProcessInstanceEntity> list = commandContext.getHistoricProcessInstanceEntityManager().findByQueryBuilder(eb);
        // Sized to the fetched page so that the copy into ids does not need to grow the list.
        List<Long> procInstIds = new ArrayList<Long>(list.size());
        for (HistoricProcessInstanceEntity entity : list) {
            procInstIds.add(entity.getId());
        }
        return procInstIds;
    }

}
