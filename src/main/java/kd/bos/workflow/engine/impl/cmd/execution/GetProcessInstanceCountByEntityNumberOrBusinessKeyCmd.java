/*
 * Counts historic process instances by entity number, business key or both. Each non-empty value
 * adds one equality filter, the same rule the paged id lookup uses.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据实体编码或业务主键查询流程实例数
 */
public class GetProcessInstanceCountByEntityNumberOrBusinessKeyCmd implements Command<Long>, Serializable {
    private static final long serialVersionUID = 1L;

    private String entityNumber;
    private String businessKey;

    public GetProcessInstanceCountByEntityNumberOrBusinessKeyCmd(String entityNumber, String businessKey) {
        this.entityNumber = entityNumber;
        this.businessKey = businessKey;
    }

    @Override
    public Long execute(CommandContext commandContext) {
        // If both values are empty it returns 0 without querying, rather than counting every
        // instance.
        if (WfUtils.isEmpty(entityNumber) && WfUtils.isEmpty(businessKey)) {
            return 0L;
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
        QFilter[] qFilters = filters.toArray(new QFilter[0]);
        // The count runs over the id field. The false flag is passed to countByFilter unchanged.
        return commandContext.getHistoricProcessInstanceEntityManager().countByFilter("id", qFilters, false);
    }

}
