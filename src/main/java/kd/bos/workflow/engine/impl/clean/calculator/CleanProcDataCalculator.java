/*
 * Runs process-linked cleanup for one clean moment. It loads the cleanup task configurations for
 * the wfs app at that moment and applies each one to the given business keys and process instance
 * ids. A task without an execute plugin goes to the built-in log or default process cleaner,
 * depending on whether it is a log form. Otherwise the plugin class is instantiated by name and
 * its execute method is invoked reflectively with the same four arguments.
 */
package kd.bos.workflow.engine.impl.clean.calculator;

import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.clean.cleaner.DefaultProcessCleaner;
import kd.bos.workflow.engine.impl.clean.cleaner.LogProcessCleaner;
import kd.bos.workflow.engine.impl.clean.cleaner.ProcessCleaner;
import kd.bos.workflow.engine.impl.clean.model.CleanConfigFactory;
import kd.bos.workflow.engine.impl.clean.model.CleanTaskConfigParam;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ReflectUtil;

public class CleanProcDataCalculator implements CleanDataCalculator {

    private static Log log = LogFactory.getLog(kd.bos.workflow.engine.impl.clean.calculator.CleanProcDataCalculator.class);


    @Override
    public void executeProcessCleaners(CommandContext commandContext, String cleanMoment, List<String> businessKeys, List<Long> procInstIds) {
        List<CleanTaskConfigParam> cleanTaskParamList = CleanConfigFactory.getCleanTaskConfigParams("wfs",cleanMoment);
        if (WfUtils.isEmptyForCollection(cleanTaskParamList)) {
            log.debug("未找到需要清理的实体，清理框架按流程清理执行失败。");
            return;
        }
        // Both built-in cleaners are created once per call and reused for every configuration in
        // the loop.
        ProcessCleaner logCleaner = new LogProcessCleaner();
        ProcessCleaner defaultCleaner = new DefaultProcessCleaner();
        for (CleanTaskConfigParam configParam : cleanTaskParamList) {
            try {
                if(WfUtils.isEmpty(configParam.getExecutePlugin())){
                    if (configParam.isLogForm()) {
                        logCleaner.execute(commandContext, configParam, businessKeys, procInstIds);
                    }
                    else {
                        defaultCleaner.execute(commandContext, configParam, businessKeys, procInstIds);
                    }
                }
                else {
                    Object obj = TypesContainer.createInstance(configParam.getExecutePlugin());
                    ReflectUtil.invoke(obj, "execute", new Object[]{commandContext, configParam, businessKeys, procInstIds});
                }

                log.debug(String.format("清理框架-主实体：[%s]，按流程清理-清理时机[%s]-执行成功。", configParam.getMainEntityNumber(), configParam.getCleanMoment()));
            }
            catch (Exception ex) {
                // A failing configuration is only logged at debug level and the loop moves on, so
                // one bad task neither stops the others nor reaches the caller.
                log.debug(String.format("清理框架-主实体：[%s]，按流程清理-清理时机[%s]-执行出错。 %s", configParam.getMainEntityNumber(), configParam.getCleanMoment(), WfUtils.getExceptionStacktrace(ex)));
            }
        }
    }

}
