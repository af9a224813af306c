/*
 * Counts four workflow totals for one user: tasks to do, tasks done, processes started and still
 * running, and processes started and finished. execute calls one protected query method per total,
 * which a subclass can override, and stores each result under a public key. Every query goes
 * through executeSql, which reads the count from the first row.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据用户id统计待办，已办，申请中，已申请完成的数量
 *
 */
public class ProcessAssistantGetCountCmd implements Command<Map<String, Integer>>, Serializable {

    private static final long serialVersionUID = 5376675933931358412L;

    public static final String TODOCOUNT = "todoCount";
    public static final String DONECOUNT = "doneCount";
    public static final String MYTODOCOUNT = "myTodoCount";
    public static final String MYDONECOUNT = "myDoneCount";

    /**
     * Kept as a string and parsed with Long.valueOf in each query, which throws
     * NumberFormatException for a non-numeric value.
     */
    protected String userId;

    public ProcessAssistantGetCountCmd(String userId) {
        this.userId = userId;
    }

    @Override
    public Map<String, Integer> execute(CommandContext commandContext) {
        Map<String, Integer> countMap = new HashMap<>();
        countMap.put(TODOCOUNT, getTodoTaskCount(commandContext));
        countMap.put(DONECOUNT, getDoneTaskCount(commandContext));
        countMap.put(MYTODOCOUNT, getApplyTaskCount(commandContext));
        countMap.put(MYDONECOUNT, getApplyedTaskCount(commandContext));
        return countMap;
    }

    /**
     * 待办任务数量
     */
    protected Integer getTodoTaskCount(CommandContext commandContext) {
        // Counts joined rows, so a task with several displayed participant rows for the user
        // counts once per row; composite-task rows and end type 'pc' are excluded.
        String sql =
            "select  count(1) count from t_wf_task a INNER JOIN t_wf_participant b on a.fid=b.ftaskid  where a.FISDISPLAY = ? and b.FISDISPLAY = '1' and b.ftaskid>0"
                + " and b.fuserid = ? and b.fcompositetaskid = 0  AND a.fendtype != 'pc' ";
        return executeSql(sql, new Object[] {"1", Long.valueOf(userId)}, "TodoTaskCount");
    }

    /**
     *  已办任务
     */
    protected Integer getDoneTaskCount(CommandContext commandContext) {
        String sql;

        // The comment table is used only when both configuration flags are set; otherwise finished
        // history task instances (end time set) are counted.
        if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
            sql = "SELECT count(1) count from t_wf_hicomment a where a.fuserid=? and a.FISDISPLAY = ? AND a.fendtype != 'pc' ";
        } else {
            sql = "SELECT count(1) count from t_wf_hitaskinst a where a.FASSIGNEEID=? and a.FENDTIME is not null and a.FISDISPLAY = ? AND a.fendtype != 'pc' ";
        }
        return executeSql(sql, new Object[] {Long.valueOf(userId), "1"}, "doneTaskCount");
    }

    /**
     *  申请中的任务
     */
    protected Integer getApplyTaskCount(CommandContext commandContext) {
        // Only root executions (FPARENTID=0) created by the user are counted.
        String sql = "SELECT count(1) count from t_wf_execution a WHERE a.FPARENTID=0 AND a.fcreatorid =?";
        return executeSql(sql, new Object[] {Long.valueOf(userId)}, "ApplyTaskCount");
    }

    /**
     *  已申请完成的任务
     */
    protected Integer getApplyedTaskCount(CommandContext commandContext) {
        // Finished history processes created by the user, excluding end type '20'.
        String sql = "SELECT count(1) count from t_wf_hiprocinst a WHERE a.fcreatorid =? AND a.FENDTIME is not NULL AND a.FENDTYPE <> '20' ";
        return executeSql(sql, new Object[] {Long.valueOf(userId)}, "TodoTaskCount");
    }

    private Integer executeSql(String sql, Object[] params, String queryKey) {
        // Returns 0 when the query yields no row, and intValue truncates a count beyond the int
        // range.
        Long count = 0l;
        try (DataSet ds = DB.queryDataSet(queryKey, DBRoute.workflow, sql, params);) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                count = iter.next().getLong("count");
            }
        }
        return count.intValue();
    }

}
