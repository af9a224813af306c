/*
 * Pages through the root process instances started by one user. A thread-local marker decides
 * whether the no-code flow query or the standard query is used, and the paging and filter
 * arguments go unchanged to whichever query is chosen.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

public class GetApplyTasksDataForApiCmd implements Command<DynamicObjectCollection>, Serializable {

    private static final long serialVersionUID = -813426908406200775L;
    /**
     * start and limit are forwarded as they are to both queries.
     */
    private int start;
    private int limit;
    private String uid;
    private String fiterSql;
    private List<Object> params;

    public GetApplyTasksDataForApiCmd(int start, int limit, String uid, String fiterSql, List<Object> params) {
        super();
        this.start = start;
        this.limit = limit;
        this.uid = uid;
        this.fiterSql = fiterSql;
        this.params = params;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        DynamicObjectCollection cl = null;
        String noCodeFlow = ThreadLocalVariables.get();
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        // The marker is compared, ignoring case, with the NoCodeFlow enum name. A null or any
        // other value selects the standard query.
        if(ModelType.NoCodeFlow.name().equalsIgnoreCase(noCodeFlow)) {
            // Both queries receive the same arguments, so paging and filtering behave the same on
            // either path.
            cl = executionEntityManager.getNoCodeFlowRootProinstancesByStartuserid(uid, "", null, start, limit, fiterSql, params, "");
        }else {
            cl = executionEntityManager.getRootProinstancesByStartuserid(uid, "", null, start, limit, fiterSql, params, "");
        }
        return cl;

    }

}
