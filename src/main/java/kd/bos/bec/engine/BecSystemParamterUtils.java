/*
 * Reads one application's system parameters for the organization of the current request's user and
 * turns three of them into typed values. getSysParamConfig resolves the organization and loads a
 * raw value by key from the parameter cache. The three typed getters pass their own keys to it and
 * fall back to fixed defaults when the value is null or any step throws. A failure is logged and
 * never reaches the caller.
 */
package kd.bos.bec.engine;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public class BecSystemParamterUtils {

    private static final String BECAPPID = "0P2FWW95+QU6";
    private static final String QUERYTIMERJOBCOUNT = "querytimerjobcount";
    private static final String RETENTIONTIME = "retentiontime";
    private static final String MUTEXCHECKFOROPERATIONS = "mutexcheckforoperations";
    public static final Log logger = LogFactory.getLog(BecSystemParamterUtils.class);

    /**
     * Picks the organization first and then reads the cached parameter; the value loaded with view
     * type 01 is the one returned.
     */
    public static Object getSysParamConfig(String key) {
        AppParam param = new AppParam();
        param.setAppId(BECAPPID);
        String userId = RequestContext.get().getUserId();
        logger.debug("userId may has exception, result:" + userId);
        // Long.parseLong throws NumberFormatException for a non-numeric user id; that exception
        // leaves this method and is caught by the typed getters, which then return their defaults.
        Long mainOrgId = UserServiceHelper.getUserMainOrgId(Long.parseLong(userId));
        logger.debug("mainOrgId may has exception, result:" + mainOrgId);
        // A null or 0 main organization falls back to the root organization, so a user without one
        // still gets a value.
        if (StringUtils.isBlank(mainOrgId) || mainOrgId.equals(0L)) {
            param.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        } else {
            param.setOrgId(mainOrgId);
        }
        param.setViewType("01");
        Object obj = SystemParamServiceHelper.loadAppParameterFromCache(param, key);
        logger.debug("getSysParamConfig may has exception:" + param.getOrgId() + " and result:" + obj);
        param.setViewType("15");
        Object obj1 = SystemParamServiceHelper.loadAppParameterFromCache(param, key);
        logger.debug("getSysParamConfig may has exception:" + param.getOrgId() + " and result:" + obj1);
        return obj;
    }

    /**
     * Defaults to 50. The cast unboxes through Integer, so a stored value of another type throws
     * ClassCastException, which is logged and also gives 50.
     */
    public static int getQuerytimerJobCount() {
        try {
            Object queryCount = BecSystemParamterUtils.getSysParamConfig(QUERYTIMERJOBCOUNT);
            if (queryCount != null) {
                return (int) queryCount;
            }
            logger.debug("getQuerytimerJobCount is null");
            return 50;
        } catch (Exception e) {
            logger.warn(QUERYTIMERJOBCOUNT + WfUtils.getExceptionStacktrace(e));
        }
        return 50;
    }

    /**
     * Same pattern as getQuerytimerJobCount with default 7; failures are logged at info level
     * instead of warn.
     */
    public static int getRetentionTime() {
        try {
            Object retentiontime = BecSystemParamterUtils.getSysParamConfig(RETENTIONTIME);
            if (retentiontime != null) {
                return (int) retentiontime;
            }
            logger.debug("getRetentionTime is null");
            return 7;
        } catch (Exception e) {
            logger.info(RETENTIONTIME + WfUtils.getExceptionStacktrace(e));
        }
        return 7;
    }

    /**
     * Defaults to true. Only a non-blank value replaces it, and that value must be a Boolean for
     * the cast; otherwise the message is logged and true is kept.
     */
    public static boolean isMutexCheckForOperations() {
        boolean isMutexCheckForOperations = Boolean.TRUE;
        try {
            Object mutexCheckForOperations = BecSystemParamterUtils.getSysParamConfig(MUTEXCHECKFOROPERATIONS);
            if (StringUtils.isNotBlank(mutexCheckForOperations)) {
                isMutexCheckForOperations = (boolean) mutexCheckForOperations;
            }
        } catch (Exception e) {
            logger.info(String.format("BecSystemParamterUtils-%s-%s", "isMutexCheckForOperations", e.getMessage()));
        }
        return isMutexCheckForOperations;
    }


}
