/*
 * Pages through the tasks a user has already handled, choosing between two manager queries by the
 * flow kind held in a thread-local value. That value is set outside this class, so the same
 * command can return different rows on different threads. All constructor arguments are passed
 * through unchanged to whichever query is chosen.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

public class GetHistoryTasksForApiCmd implements Command<DynamicObjectCollection>, Serializable {

    private static final long serialVersionUID = 7847721659881508712L;

    /**
     * Paging offset and page size, passed straight to the manager query.
     */
    private int start;

    private int limit;

    private String uid;

    /**
     * Extra filter text, paired with the values in params and the sort clause in orderBy.
     */
    private String fiterSql;

    private String showType;

    private List<Object> params;

    private String orderBy;

    public GetHistoryTasksForApiCmd(int start, int limit, String uid, String fiterSql, String showType,
            List<Object> params, String orderBy) {
        this.start = start;
        this.limit = limit;
        this.uid = uid;
        this.fiterSql = fiterSql;
        this.showType = showType;
        this.params = params;
        this.orderBy = orderBy;
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        DynamicObjectCollection sl = null;
        // 无代码流程与其他流程的已办任务分别查询
        String noCodeFlow = ThreadLocalVariables.get();
        HistoricTaskInstanceEntityManager historicTaskInstanceEntityManager =
            commandContext.getHistoricTaskInstanceEntityManager();
        // The enum name is the receiver of equalsIgnoreCase, so a null thread-local value does not
        // throw. It simply selects the general branch below.
        if (ModelType.NoCodeFlow.name().equalsIgnoreCase(noCodeFlow)) {
            // Both branches pass identical arguments, including the fixed empty string and null in
            // the second and third positions. Only the manager method differs.
            sl = historicTaskInstanceEntityManager.getNoCodeFlowHandledTasksByAssigneeid(this.uid, "", null, start,
                limit, this.fiterSql, this.showType, this.params, this.orderBy);
        } else {
            sl = historicTaskInstanceEntityManager.getHandledTasksByAssigneeidForApi(this.uid, "", null, start,
                limit, this.fiterSql, this.showType, this.params, this.orderBy);
        }
        return sl;
    }

}
