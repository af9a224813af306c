/*
 * Rewrites task handle log rows in batch inside a new transaction. The main-table update binds 12
 * scalar values, the current-locale value of 6 localized fields and the row id. The per-locale
 * update runs once per locale, using arrays built from that locale's values plus the fid and the
 * locale id. buildSqlParams fills both parameter lists before the transaction opens, and
 * addLocaleStringField splits each localized field into its main value and its per-locale values.
 * A failure marks the transaction for rollback and is logged, not rethrown.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

public class BatchUpdateTaskHandleLogDataCmd implements Command<Void>, Serializable {

    private static Log log = LogFactory.getLog(BatchUpdateTaskHandleLogDataCmd.class);

    private static final long serialVersionUID = 1L;

    /**
     * Entities whose log rows are rewritten; each must carry the id used in "where fid=?".
     */
    private List<TaskHandleLogEntity> taskHandleLogEntities;

    /**
     * Batch size handed to every WfDBUtils.executeBatch call; the constructor always replaces the
     * default.
     */
    private int limitSize = 300;

    public BatchUpdateTaskHandleLogDataCmd(List<TaskHandleLogEntity> taskHandleLogEntities, int limitSize) {

        this.taskHandleLogEntities = taskHandleLogEntities;
        this.limitSize = limitSize;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Keyed by locale id; each value holds one parameter array per entity that has a row for
        // that locale.
        Map<String, List<Object[]>> langParamList = new HashMap<>(taskHandleLogEntities.size());
        List<Object[]> taskHandleLogParamsList = new ArrayList<>(taskHandleLogEntities.size());

        buildSqlParams(taskHandleLogEntities, langParamList, taskHandleLogParamsList);

        TXHandle handle = TX.requiresNew();
        try {
            String taskHandleLog = "update t_wf_taskhandlelog set fisdisplay=?,fendtype=?,fprocesstype=?,fexecutiontype=?,fendtime=?,fpriority = ?,fcompositetaskid = ?,ftaskstate=?,fsource=?,fbiztype=?,fbiztraceno=?,fgroupnumber=?,fentityname=?,fstartname=?,fstartnameformat=?,fpresentassignee=?,fsendername=?,fsendernameformat=? where fid=?";
            // Each array matches the placeholders in order: 12 scalars, 6 localized current
            // values, then fid.
            WfDBUtils.executeBatch(taskHandleLog, taskHandleLogParamsList, limitSize);

            String taskHandleLogLangSql = "update t_wf_taskhandlelog_l set fentityname=?,fstartname=?,fstartnameformat=?,fpresentassignee=?,fsendername=?,fsendernameformat=? where fid= ? and flocaleid = ?";
            for (Map.Entry<String, List<Object[]>> entrySet : langParamList.entrySet()) {
                // The same update runs once per locale batch.
                WfDBUtils.executeBatch(taskHandleLogLangSql, entrySet.getValue(), limitSize);
            }
        } catch (Exception e) {
            // 标记当前事务回滚
            handle.markRollback();
            log.warn(String.format("BatchUpdateTaskHandleLogDataCmd error: %s", WfUtils.getExceptionStacktrace(e)));
            // The failure stops here, so callers get the same null as on success; the transaction
            // was already marked for rollback before finally closes the handle.
            return null;
        }finally {
            //关闭事务
            handle.close();
        }
        return null;
    }

    /**
     * For each entity, builds one main-table array and, per locale, one locale-table array;
     * tempLangParamArr is rebuilt per entity.
     */
    private void buildSqlParams(List<TaskHandleLogEntity> taskHandleLogEntities,
                                Map<String, List<Object[]>> langParamList,
                                List<Object[]> taskHandleLogParamsList) {
        taskHandleLogEntities.forEach(taskHandleLogEntity -> {
            List<Object> tempParamArr = new ArrayList<>(18);
            Map<String, List<Object>> tempLangParamArr = new HashMap<>();
            //注意顺序
            tempParamArr.add(taskHandleLogEntity.isDisplay());
            tempParamArr.add(taskHandleLogEntity.getEndType());
            tempParamArr.add(taskHandleLogEntity.getProcessType());
            tempParamArr.add(taskHandleLogEntity.getExecutionType());
            tempParamArr.add(taskHandleLogEntity.getEndTime());
            tempParamArr.add(taskHandleLogEntity.getPriority_2());
            tempParamArr.add(taskHandleLogEntity.getCompositeTaskId());

            tempParamArr.add(taskHandleLogEntity.getTaskState());
            tempParamArr.add(taskHandleLogEntity.getSource());
            tempParamArr.add(taskHandleLogEntity.getBizType());
            tempParamArr.add(taskHandleLogEntity.getBizTraceNo());

            tempParamArr.add(taskHandleLogEntity.getGroupNumber());

            // These six calls must follow the localized column order of both update statements.
            addLocaleStringField(tempParamArr, tempLangParamArr, taskHandleLogEntity.getEntityName());
            addLocaleStringField(tempParamArr, tempLangParamArr, taskHandleLogEntity.getStartName());
            addLocaleStringField(tempParamArr, tempLangParamArr, taskHandleLogEntity.getStartNameFormat());
            addLocaleStringField(tempParamArr, tempLangParamArr, taskHandleLogEntity.getPresentAssignee());
            addLocaleStringField(tempParamArr, tempLangParamArr, taskHandleLogEntity.getSenderName());
            addLocaleStringField(tempParamArr, tempLangParamArr, taskHandleLogEntity.getSenderNameFormat());
            // fid goes last to bind the "where fid=?" placeholder.
            tempParamArr.add(taskHandleLogEntity.getId());
            taskHandleLogParamsList.add(tempParamArr.toArray());

            for (Map.Entry<String, List<Object>> entry : tempLangParamArr.entrySet()) {
                List<Object> list = entry.getValue();
                list.add(taskHandleLogEntity.getId());
                list.add(entry.getKey());
                // A locale's array is sent only with exactly 8 entries: six localized values plus
                // fid and the locale id.
                if (list.size() == 8) {
                    List<Object[]> langParam;
                    if (langParamList.get(entry.getKey()) == null) {
                        langParam = new ArrayList<>();
                    } else {
                        langParam = langParamList.get(entry.getKey());
                    }
                    langParam.add(list.toArray());
                    langParamList.put(entry.getKey(), langParam);
                }
            }
        });
    }

    /**
     * Unlike the participant version, a new locale list starts empty, and locales absent from this
     * field get no entry for it.
     */
    private void addLocaleStringField(List<Object> tempParamArr, Map<String, List<Object>> tempLangParamArr, ILocaleString ls) {
        if (WfUtils.isNotEmpty(ls)) {
            // The main table gets the current-locale value, or a space when it is null.
            tempParamArr.add(ls.getLocaleValue() != null ? ls.getLocaleValue() : " ");
            for (Map.Entry<String, String> entrySet : ls.entrySet()) {
                String key = entrySet.getKey();
                List<Object> paramList;
                if (tempLangParamArr.get(key) != null) {
                    paramList = tempLangParamArr.get(key);
                } else {
                    paramList = new ArrayList<>();
                }
                paramList.add(entrySet.getValue());
                tempLangParamArr.put(key, paramList);
            }
        } else {
            // An empty field writes a space to the main row and to each locale seen so far for
            // this entity.
            tempParamArr.add(" ");
            for (Map.Entry<String, List<Object>> entry : tempLangParamArr.entrySet()) {
                List<Object> paramList = entry.getValue();
                if (paramList == null) {
                    paramList = new ArrayList<>();
                }
                paramList.add(" ");
                tempLangParamArr.put(entry.getKey(), paramList);
            }
        }
    }

}
