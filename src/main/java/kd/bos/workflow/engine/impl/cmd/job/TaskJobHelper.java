/*
 * Supplies the job manager and the job handle strategy used for task jobs by looking up the named
 * extensions taskJobManager and taskJobStrategy. If a lookup throws, the error is logged with its
 * stack trace and a fixed default class is created by reflection instead.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.util.ReflectUtil;
import kd.bos.workflow.util.WfCommonUtil;

public class TaskJobHelper {
    private static Log logger = LogFactory.getLog(TaskJobHelper.class);
    /**
     * Every manager returned here, whether from the extension or the fallback, is given the
     * default process engine's configuration before use.
     */
    public static JobManager getTaskJobManagerProvider(){
        JobManager jobManager = initJobManager();
        jobManager.setProcessEngineConfiguration(ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration());
        return jobManager;

    }
    private static JobManager initJobManager(){
        try {
            // Only an exception from the extension lookup triggers the fallback class.
            return ExtensionFactory.getExtensionFacotry(JobManager.class).getExtension("taskJobManager");
        }catch (Exception e){
            logger.error(String.format("get business object error,extName:%s,error is:%s","taskJobManager", WfCommonUtil.getExceptionDetailStacktrace(e)));
            return (JobManager) ReflectUtil.instantiate("kd.bos.workflow.task.job.impl.DefaultTaskModelJobManager");
        }
    }

    /**
     * Unlike the job manager, the strategy is returned without any engine configuration being set
     * on it.
     */
    public static JobHandleStrategy getTaskJobStrategyProvider(){
        try {
            return ExtensionFactory.getExtensionFacotry(JobHandleStrategy.class).getExtension("taskJobStrategy");
        }catch (Exception e){
            logger.error(String.format("get business object error,extName:%s,error is:%s","taskJobStrategy", WfCommonUtil.getExceptionDetailStacktrace(e)));
            return (JobHandleStrategy) ReflectUtil.instantiate("kd.bos.workflow.task.job.asyncexecutor.strategy.LocalTaskJobHandleStrategy");
        }
    }
}
