/*
 * Deletes the log-form records of the configured main entity that belong to the processes being
 * cleaned. It checks the entity number and the field resolved from the clean index, then builds
 * filters from the optional configured condition plus an in filter on the given business keys or
 * process instance ids. It issues one LogORM delete, and failures are logged rather than thrown.
 */
package kd.bos.workflow.engine.impl.clean.cleaner;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 按流程清理
 */
public class LogProcessCleaner extends DefaultProcessCleaner {

    private static Log log = LogFactory.getLog(LogProcessCleaner.class);

    @Override
    public void execute(CommandContext commandContext, CleanTaskConfigParam configParam, List<String> businessKeys, List<Long> procInstIds) {
        // 1. 清理校验
        if (WfUtils.isEmpty(configParam.getMainEntityNumber())) {
            log.debug(String.format("按流程清理日志表单[%s]执行清理失败，mainEntityNumber 为空！", configParam.getMainEntityNumber()));
            return;
        }
        String cleanIndex = configParam.getCleanIndex();
        log.debug(String.format("按流程清理日志表单[%s]开始执行清理！清理时机[%s]，清理索引[%s]", configParam.getMainEntityNumber(), configParam.getCleanMoment(), cleanIndex));
        // getCleanIndexFeild turns the index name into the field to filter on; an empty result
        // stops the clean before any filter is built.
        String cleanIndexfeild = getCleanIndexFeild(configParam.getMainEntityNumber(), cleanIndex);
        if (WfUtils.isEmpty(cleanIndexfeild)) {
            log.debug(String.format("按流程清理日志表单[%s]执行清理失败，cleanIndexfeild 为空！清理时机[%s]，清理索引[%s]", configParam.getMainEntityNumber(), configParam.getCleanMoment(), cleanIndex));
            return;
        }
        // 2. 清理条件
        List<QFilter> filters = new ArrayList<>(10);
        if (configParam.getConditionFilters() != null) {
            filters.add(configParam.getConditionFilters());

        }
        // Only businessKey and processInstanceId add an in filter. Any other index leaves the
        // configured condition as the only restriction on the delete.
        switch (cleanIndex) {
            case "businessKey":
                filters.add(new QFilter(cleanIndexfeild, "in", businessKeys));
                break;
            case "processInstanceId":
                filters.add(new QFilter(cleanIndexfeild, "in", procInstIds));
                break;
            default:
                break;
        }

        // 3. 处理删除
        try {
            // Errors during the delete are caught and logged, so the completion message below is
            // written either way.
            LogORM.create().delete(configParam.getMainEntityNumber(), filters.toArray(new QFilter[0]));
        } catch (Throwable ex) {
            log.error("deleteData is error, errorinfo is :" + WfUtils.getExceptionStacktrace(ex));
        }
        log.debug(String.format("按流程清理日志表单[%s]执行完成！", configParam.getMainEntityNumber()));
    }

}
