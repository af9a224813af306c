/*
 * Returns one page of the bills viewed for a process instance on the process console. start,
 * limit, filter SQL, parameters and ordering are passed to the historic process instance manager's
 * getViewBillsData.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 获取流程控制台-查看的监控单据详情
 */
public class GetViewBillsCmd implements Command<DynamicObjectCollection>, Serializable{

    private static final long serialVersionUID = -7430255279953561097L;

    private int start;
    private int limit;
    private String processInstanceId;
    private String filterSql;
    /**
     * Transient, so after Java serialization this list comes back null; the parameters reach the
     * query only when the command runs on the object that was built.
     */
    private transient List<Object> params;
    private String orderBy;

    public GetViewBillsCmd(int start, int limit, String processInstanceId, String fiterSql, List<Object> params, String orderBy) {
        super();
        this.start = start;
        this.limit = limit;
        this.processInstanceId = processInstanceId;
        this.filterSql = fiterSql;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        return commandContext
                .getHistoricProcessInstanceEntityManager()
                .getViewBillsData(null, processInstanceId, start, limit, filterSql, params, orderBy);
    }
}
