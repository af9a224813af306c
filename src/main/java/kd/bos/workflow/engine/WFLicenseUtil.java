/*
 * Enforces licences before process work by querying LicenseServiceHelper for licence groups and
 * for the flow-limited group's allowed total. checkLicenseAllowCount is the entry point. For
 * nocode storage, detected through the separateStorageKey value in ThreadTruck, it checks only the
 * no-code licence and returns without counting. Otherwise it can require the professional or
 * flow-limited licence, and for flow-limited customers it compares the caller's count with the
 * allowed total. The two notice methods return the localized texts for an exceeded count and for a
 * missing licence.
 */
package kd.bos.workflow.engine;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

public class WFLicenseUtil {

    private static final String CPWFS = "CP_WFS";
    private static final String CPWFSFLOWLIMIT = "CP_WFS_N";
    /**
     * This numeric group id goes to getTotalNumber for the allowed count, while licence presence
     * is checked with the string group numbers above.
     */
    private static final Long CPWFSFLOWLIMITID = 441L;

    /**
     * 是否有流量版且没有专业线的许可
     */
    private static boolean isFlowLimitLicense() {
        // Because the professional licence is excluded here, a customer holding both licences
        // never hits the count limit.
        return checkLicense(CPWFSFLOWLIMIT) && !isProfessionalLicense();
    }

    /**
     * 是否有专业线的许可
     */
    private static boolean isProfessionalLicense() {
        return checkLicense(CPWFS);
    }

    /**
     * 检查工作流引擎许可
     */
    private static void checkWfLicense() {
        // Throws only when neither the professional nor the flow-limited group is licensed.
        if(!isProfessionalLicense() && !isFlowLimitLicense()) {
            throw new WFEngineException(WFErrorCode.licenseVerifyException(), null);
        }
    }

    /**
     * 是否有指定许可组的许可
     * @param groupNumber 许可组编码
     */
    private static boolean checkLicense(String groupNumber){
        LicenseCheckResult ret = LicenseServiceHelper.checkPerformGroup(groupNumber);
        return ret.getHasLicense();
    }
    
    private static int getLicenseAllowCount(Object groupId) {
    	return LicenseServiceHelper.getTotalNumber(groupId);
    }
    
    private static int getFlowLimitLicenseAllowCount() {
    	return getLicenseAllowCount(CPWFSFLOWLIMITID);
    }

    /**
     * 超出授权流程实例个数，则抛出异常。
     * 允许等于且校验工作流许可。
     *
     * @param num 已用数量
     */
    public static void checkLicenseAllowCount(long num) {
        // Both flags are TRUE, so a count equal to the allowed total already fails and the licence
        // groups are checked first.
        checkLicenseAllowCount(num, Boolean.TRUE, Boolean.TRUE);
    }
    /**
     * 超出授权流程实例个数，则抛出异常。
     * @param num  已用数量<br>
     * 逻辑是：<br>
     * 假定M为流量版本的授权数量，当前流程实例总数为T<br>
     * 业务场景：当需要启动实例时，校验是否还允许启动多1个<br>
     * 那么num的值为：T + 1
     * @param canEquals 超出时是否允许等于<br>
     * 1.若不允许等于，则 T + 1 > M 时，为不允许超出流程条数<br>
     * 2.若允许等于，则 T + 1 >= M 时，为不允许超出流程条数<br>
     * 3.该条件仅对流量版生效
     * @param checkLicense 是否校验工作流许可
     */
    public static void checkLicenseAllowCount(long num, Boolean canEquals, Boolean checkLicense) {
        //无代码流程只校验无代码许可
        Object separateStorageKey = ThreadTruck.get("separateStorageKey");
        // In the nocode path the workflow licence and the count limit are both skipped, whatever
        // the flags say.
        if ("nocode".equals(separateStorageKey)) {
            // Boolean.TRUE.equals reads a missing flag (null) as false, so the no-code licence is
            // then required.
            boolean isNoLoginRequired = Boolean.TRUE.equals(ThreadTruck.get("noLoginRequired"));
            if (!isNoLoginRequired && !NoCodeFlowUtil.hasNoCodeLicense()) {
                throw new KDBizException(ResManager.loadKDString("没有无代码服务运行时许可，请联系管理员。",
                        "LicenseUtil_2", "bos-wf-engine", new Object[0]));
            }
            return;
        }
        // checkLicense and canEquals are unboxed, so passing null for either throws
        // NullPointerException.
        if(checkLicense) {
            checkWfLicense();
        }

        //工作流流程条数限制
        if(isFlowLimitLicense() && (canEquals && num >= getFlowLimitLicenseAllowCount() || !canEquals && num > getFlowLimitLicenseAllowCount())) {
            // Example with an allowed total of 100: num 100 fails when canEquals is TRUE (100 >=
            // 100) and passes when it is FALSE. num 101 fails either way. The allowed total is
            // fetched on each evaluation rather than stored.
            throw new WFEngineException(WFErrorCode.licenseExceedLimitException(), null);
        }
    }

    /**
     * Loads the text under key LicenseUtil_0 of bos-wf-engine, which reports that the flow-limited
     * licence's process count has been exceeded.
     */
    public static String getExceedLimitNotice() {
        return ResManager.loadKDString("超出流量版许可授权流程使用条数，请联系管理员。", "LicenseUtil_0", "bos-wf-engine", new Object[0]);
    }

    /**
     * Loads the text under key LicenseUtil_1, which reports that no process-service product
     * licence was purchased.
     */
    public static String getVersionTooLowNotice() {
        return ResManager.loadKDString("客户没有购买流程服务的产品许可，请联系管理员。", "LicenseUtil_1", "bos-wf-engine", new Object[0]);
    }
}
