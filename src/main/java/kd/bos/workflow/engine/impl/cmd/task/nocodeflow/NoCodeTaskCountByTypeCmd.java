/*
 * Counts a user's no-code workflow items in four categories and returns them in a map keyed by
 * category name. execute runs four separate count queries one after another. Each query binds the
 * user id and the NoCodeFlow process type name as parameters, then hands its SQL to executeSql,
 * which reads the single count row. The pending count reads the live task and participant tables,
 * the applying count reads executions, and the two finished counts read history tables resolved
 * for NOCODE separate storage.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;

/**
 * 获取无代码平台各个分类的单据数（我待审、我已审、我申请、我已申请）
 */
@Deprecated
public class NoCodeTaskCountByTypeCmd implements Command<Map<String, Integer>>, Serializable {
    private static final long serialVersionUID = 5376675933931358412L;
    private static final String TODOCOUNT = "todoCount";
    private static final String DONECOUNT = "doneCount";
    private static final String MYTODOCOUNT = "myTodoCount";
    private static final String MYDONECOUNT = "myDoneCount";
    /**
     * Kept as text and turned into a Long with Long.valueOf inside each query, so a null or
     * non-numeric id fails when execute runs, not when the command is built.
     */
    private String userId;

    public NoCodeTaskCountByTypeCmd(String userId) {
        this.userId = userId;
    }

    @Override
    public Map<String, Integer> execute(CommandContext commandContext) {
        // Each value comes from its own query, so the four counts are not read in a single
        // snapshot.
        Map<String, Integer> countMap = new HashMap<>();
        countMap.put(TODOCOUNT,getNoCodeFlowTodoTaskCount());
        countMap.put(DONECOUNT,getNoCodeFlowDoneTaskCount());
        countMap.put(MYTODOCOUNT,getNoCodeFlowApplyTaskCount());
        countMap.put(MYDONECOUNT,getNoCodeFlowApplyedTaskCount());
        return countMap;
    }


    /**
     *  无代码平台待审任务条数（我待审）
     */
    private Integer getNoCodeFlowTodoTaskCount() {
        // Counts participant rows joined to displayed tasks. b.ftaskid>0 and fcompositetaskid = 0
        // keep only participants on a real task with no composite task id, and tasks with the
        // mobile end type are left out. The alias count is the column that executeSql reads.
        String sql = "select  count(1) count from t_wf_task a INNER JOIN t_wf_participant b on a.fid=b.ftaskid  where a.FISDISPLAY = ? and b.ftaskid>0 and b.fuserid = ? and b.fcompositetaskid = 0  AND a.fendtype != 'mobile' and a.fprocesstype = ? ";

        List<Object> params = new ArrayList<>();
        // The parameters must follow placeholder order: display flag "1", then user id, then
        // process type name.
        params.add("1");
        params.add(Long.valueOf(userId));
        params.add(ModelType.NoCodeFlow.name());

        return executeSql(sql, params.toArray(), "TodoTaskCount");
    }

    /**
     *  无代码平台已审任务条数（我已审）
     */
    private Integer getNoCodeFlowDoneTaskCount() {
        // The history task table name is resolved for NOCODE storage. FENDTIME is not null keeps
        // only finished tasks, counted per assignee.
        String sql = "SELECT count(1) count from "+TableNameConstant.getHiTaskInstTableName(SeparateStorageType.NOCODE.getKey())+" a where a.FASSIGNEEID=? and a.FENDTIME is not null and a.FISDISPLAY = ? AND a.fendtype != 'mobile' and a.fprocesstype = ? ";
        
        List<Object> params = new ArrayList<>();
        // This order differs from the pending query, with assignee first and display flag second,
        // to match this SQL's placeholders.
        params.add(Long.valueOf(userId));
        params.add("1");
        params.add(ModelType.NoCodeFlow.name());

        return executeSql(sql, params.toArray(), "doneTaskCount");
    }

    /**
     * 无代码平台申请（我申请）
     */
    private Integer getNoCodeFlowApplyTaskCount() {
        // FPARENTID=0 keeps only root executions, so each running instance the user created counts
        // once and its child executions are not counted.
        String sql  = "SELECT count(1) count from t_wf_execution a WHERE a.FPARENTID=0 AND a.fcreatorid =? and a.fprocesstype = ? ";

        List<Object> params = new ArrayList<>();
        params.add(Long.valueOf(userId));
        params.add(ModelType.NoCodeFlow.name());

        return executeSql(sql, params.toArray(), "ApplyTaskCount");
    }

    /**
     * 无代码平台已申请（我已申请）
     */
    private Integer getNoCodeFlowApplyedTaskCount() {
        // Counts the user's history process instances that have ended, excluding those whose end
        // type is '20'.
        String sql = "SELECT count(1) count from "+TableNameConstant.getHiProcInstTableName(SeparateStorageType.NOCODE.getKey())+" a WHERE a.fcreatorid =? AND a.FENDTIME is not NULL AND a.FENDTYPE <> '20' and a.fprocesstype = ? ";

        List<Object> params = new ArrayList<>();
        params.add(Long.valueOf(userId));
        params.add(ModelType.NoCodeFlow.name());

        return executeSql(sql, params.toArray(), "TodoTaskCount");
    }

    /**
     * Returns 0 when the query gives no row. Otherwise it reads the count column as a Long and
     * narrows it with intValue.
     */
    private Integer executeSql(String sql, Object[] params,String queryKey) {
        Long count = 0L;
        // try-with-resources closes the DataSet even if reading fails. queryKey labels the query,
        // and DBRoute.workflow sends it to the workflow database.
        try (DataSet ds = DB.queryDataSet(queryKey, DBRoute.workflow,
                sql, params)) {
            Iterator<Row> iter = ds.iterator();
            if (iter.hasNext()) {
                count = iter.next().getLong("count");
            }
        }
        return count.intValue();
    }
}
