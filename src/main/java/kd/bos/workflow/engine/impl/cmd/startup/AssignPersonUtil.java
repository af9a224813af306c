/*
 * Decides whether a next participant may be assigned when a process starts for a form and
 * operation. The checks run in a fixed order: global workflow availability, then the global
 * next-participant switch, then the cached per-form and per-operation setting. The first check
 * that fails decides the result.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

/**
 * 指派人合法性校验工具类.
 */
public class AssignPersonUtil {

    private static Log logger = LogFactory.getLog(AssignPersonUtil.class);

    /**
     * 流程指派人检查-基础检查.
     */
    public static boolean basicCheck(String formId, String opKey) {

        boolean canRun = WfConfigurationUtil.canRunWorkflow();
        if (!canRun) {
            logger.error("未配置使用下一代工作流或者流程引擎启动失败!");
            return false;
        }

        boolean isAllowNextParticipant = WfConfigurationUtil.isAllowNextParticipant();
        if (!isAllowNextParticipant) {
            return false;
        }

        isAllowNextParticipant = WfCacheHelper.isAllowNextParticipantWhenStart(formId, opKey);
        logger.info(String.format("the value of isAllowNextParticipant from cache is [%s][%s][%s]!", isAllowNextParticipant, formId, opKey));
        if (!isAllowNextParticipant) {
            // When the cached setting forbids assignment, the result still falls back to whether
            // the form stops submission when the next person is empty.
            return WfConfigurationUtil.isStopSubmitWhenNextPersonEmpty(formId);
        }

        return true;
    }

}
