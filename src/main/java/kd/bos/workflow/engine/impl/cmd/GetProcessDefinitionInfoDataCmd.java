/*
 * Fetches one page of process definition infos. It passes the filter fragment, its parameters and
 * the start and limit bounds to the process definition info entity manager. It pairs with the
 * count command, which takes the same filter and parameters.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 *  
 * 分页查询流程定义信息
 *
 */
public class GetProcessDefinitionInfoDataCmd implements Command<DynamicObjectCollection>, Serializable {

    private static final long serialVersionUID = 1L;
    private int start;
    private int limit;
    private String filterSql;
    /**
     * Transient, so it is lost on serialization and deserialized commands carry null parameters.
     */
    private transient List<Object> params;

    public GetProcessDefinitionInfoDataCmd(int start, int limit, String filterSql, List<Object> params) {
        this.start = start;
        this.limit = limit;
        this.filterSql = filterSql;
        this.params = params;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        return commandContext.getProcessDefinitionInfoEntityManager().getProcessDefinitionInfosByPage(start, limit,
            filterSql, params);
    }
}
