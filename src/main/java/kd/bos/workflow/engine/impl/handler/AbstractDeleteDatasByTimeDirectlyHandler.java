/*
 * Supplies an executeBatchDelete for handlers whose subclass gives one delete statement. The
 * statement runs once per time window, inside a new transaction, with the window's start and end
 * bound as its parameters. The window end is returned whether or not the delete succeeds, and the
 * parent uses it as the next window's start, so its loop moves past each window in either case.
 */
package kd.bos.workflow.engine.impl.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * @Description 基础类，带<code>deleteSql<code/>的按时间删除数据，不自带查询删除
 */
public abstract class AbstractDeleteDatasByTimeDirectlyHandler extends AbstractDeleteDatasByTimeHandler {
    private Log log = LogFactory.getLog(getClass());
    /**单批执行的数据量*/
    protected final static String BATCHCOUNT = "batchCount";

    /**
     * @Title: executeBatchDelete
     * @Description: 执行时间区间内数据的删除
     * @Param commandContext:
     * @Param startTimeDate: 数据删除的起始时间
     * @Param endTimeDate: 数据删除的截止时间
     * @Param valueMap: 需要更新入wf_confcenter的映射对象
     * @return java.util.Date: 返回本次循环的截止时间，为下一次循环赋值
     */
    @Override
    protected Date executeBatchDelete(CommandContext commandContext, Date startTimeDate, Date endTimeDate, Map<String,Object> valueMap) {
        log.debug(String.format("executeBatchDelete,调度任务key:[%s]，起始时间[%s]，截止时间[%s]", this.key, startTimeDate, endTimeDate));
        // Batch size comes from the task parameters and is 1000 when the key is absent. A stored
        // value that is not an Integer fails this cast.
        Integer batchCount = this.parameters.containsKey(BATCHCOUNT) ? (Integer) this.parameters.get(BATCHCOUNT) : 1000;
        //删除数据sql
        String sql = WfUtils.isEmpty(getDeleteSql()) ? "" : getDeleteSql();
        List<Object[]> paramList = new ArrayList<>(1);
        // A single parameter row binds the window start and then the end to the statement's two
        // placeholders, in that order.
        paramList.add(new Date[] { startTimeDate, endTimeDate});
        TXHandle handle = TX.requiresNew();
        try {
            WfDBUtils.executeBatch(sql, paramList, batchCount);
            log.debug(String.format("调度任务key:[%s]，删除sql[%s]", this.key, sql));
        } catch (Exception e) {
            // The new transaction is rolled back, but the error is only logged. The window end is
            // still returned, so the parent's loop carries on from it.
            handle.markRollback();
            log.warn(String.format("删除数据出错，当前事务回滚，key:[%s]，错误信息[%s]", key, WfUtils.getExceptionStacktrace(e)));
            return endTimeDate;
        } finally {
            handle.close();
        }
        return endTimeDate;
    }

    /**
     * @Title: getDeleteSql
     * @Description: 获取删除数据的sql
     * @return java.lang.String
     */
    protected abstract String getDeleteSql();
}
