/*
 * Checks and corrects message quantity summaries for users whose logins were queued as concurrent
 * rows, and logs the comparison. dealConcurrentDataToBizDB collects distinct creators with their
 * first queued date and hands them to correctUserQSInfos in pages sized by configuration. It then
 * writes one msg_usercorrectlog row per corrected user and deletes log rows older than the
 * configured number of days. All thresholds come from a four-part configuration string parsed into
 * userConfigs and reloaded once per request trace.
 */
package kd.bos.workflow.engine.impl.concurrent.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentData;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataDealResult;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataDealService;
import kd.bos.workflow.engine.impl.concurrent.RegulationConfig;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;

/**
 * 登录用户更新待办数据检测和校正实现类
 *
 */
public class CorrectLoginUserQSInfoServiceImpl implements ConcurrentDataDealService {

    private static final Log logger = LogFactory.getLog(CorrectLoginUserQSInfoServiceImpl.class);

    public static final String BEFORECORRECTQSINFOS = "beforeCorrectQSInfos";
    public static final String AFTERCORRECTQSINFOS = "afterCorrectQSInfos";
    public static final String CORRECTCOMPARERESULT = "correctCompareResult";

    public static final String ENTITY_LOGINUSER = "msg_usercorrectlog";

    public static final int USERLOGINSAMPLESPACING_VALUE = 4;
    public static final String USERLOGINSAMPLESPACING = "userLoginSampleSpacing";
    public static final String TRIGGERUSERSIZE = "triggerUserSize";
    public static final String TRIGGERSPACING = "triggerSpacing";
    public static final String CLEARLOGINUSERSPACING = "clearLoginUserSpacing";

    private String traceId = null;

    /**
     * Holds the four parsed settings keyed by the constants above; filled only by
     * initLoginUserCorrectConfig, which every reader calls first.
     */
    private Map<String, Integer> userConfigs = new HashMap<>();

    private void initLoginUserCorrectConfig() {
        String currentTraceId = RequestContext.get().getTraceId();
        // Reloads only when the request trace changes, so repeated calls within one trace reuse
        // the cached values.
        if (traceId == null || !currentTraceId.equalsIgnoreCase(traceId)) {
            traceId = currentTraceId;
            String config = WfConfigurationUtil.getLoginUserCorrectConfig();
            if (config != null) {
                // The string is read as four comma-separated integers in the order sample spacing,
                // trigger user size, trigger spacing, clear days, for example 2,10,4,30, which are
                // also the defaults used when no configuration is present.
                String[] configs = config.split(",");
                userConfigs.put(USERLOGINSAMPLESPACING, Integer.parseInt(configs[0]));
                userConfigs.put(TRIGGERUSERSIZE, Integer.parseInt(configs[1]));
                userConfigs.put(TRIGGERSPACING, Integer.parseInt(configs[2]));
                userConfigs.put(CLEARLOGINUSERSPACING, Integer.parseInt(configs[3]));
            } else {
                userConfigs.put(USERLOGINSAMPLESPACING, 2);
                userConfigs.put(TRIGGERUSERSIZE, 10);
                userConfigs.put(TRIGGERSPACING, 4);
                userConfigs.put(CLEARLOGINUSERSPACING, 30);
            }
        }
    }

    /**
     * 用户校对日志清理天数
     */
    private int userLogsClearLine() {
        initLoginUserCorrectConfig();
        return userConfigs.get(CLEARLOGINUSERSPACING);
    }

    /**
     * 批处理size
     */
    private int batchHandlePageSize() {
        initLoginUserCorrectConfig();
        return userConfigs.get(TRIGGERUSERSIZE);
    }

    @Override
    public int maxQueryDatas() {
        // 最大支持处理的是100条
        return 100;
    }

    @Override
    public RegulationConfig getRegulationConfig() {
        initLoginUserCorrectConfig();
        RegulationConfig regulationConfig = new RegulationConfig();
        regulationConfig.setMinDataSize(userConfigs.get(TRIGGERUSERSIZE));
        // Trigger spacing is configured in hours and turned into seconds here: the default 4 gives
        // 14400.
        regulationConfig.setMinTimeSpan(userConfigs.get(TRIGGERSPACING) * 3600L);
        return regulationConfig;
    }

    @Override
    public ConcurrentDataDealResult dealConcurrentDataToBizDB(List<ConcurrentData> concurrentDatas) {

        ConcurrentDataDealResult dealResult = new ConcurrentDataDealResult();
        try {

            List<Long> concurrentDataIds = new ArrayList<>(concurrentDatas.size());
            Map<Long, Date> loginUser = new HashMap<>();
            // A user appearing in several rows keeps the creation date of the first row in list
            // order, while every row's id is still collected so all of them are reported as
            // handled.
            for (ConcurrentData concurrentData : concurrentDatas) {

                Long userId = concurrentData.getCreator();
                if (!loginUser.containsKey(userId)) {
                    loginUser.put(userId, concurrentData.getCreaterDate());
                }
                concurrentDataIds.add(concurrentData.getId());
            }

            List<Long> userIds = new ArrayList<>(loginUser.keySet());
            // Correction runs before logging, and log rows are built only for users present in the
            // returned map.
            Map<Long, Map<String, Object>> correctResult = correctUserQSInfos(userIds);
            handleLoginUserLogs(loginUser, correctResult);

            dealResult.setDealSuccess(true);
            dealResult.setConcurrentDataIds(concurrentDataIds);
            dealResult.setClear(true);

            logger.debug(String.format("CorrectLoginUserQSInfoServiceImpl loginUser size[%s][%s]",
                    concurrentDatas.size(), RequestContext.get().getTraceId()));

            return dealResult;
        } catch (Exception e) {
            // On failure the method returns null rather than an unsuccessful result, and the
            // old-log cleanup is still attempted.
            logger.warn(String.format("CorrectLoginUserQSInfoServiceImpl has error:[%s]", WfUtils.getExceptionStacktrace(e)));
            // 出错时也清理一次log数据表，防止堆积数据
            try {
                clearLoginUserDatas();
            } catch (Exception e1) {
            	logger.error(String.format("clearLoginUserDatas has error:[%s]", WfUtils.getExceptionStacktrace(e1)));
            }
        }
        
        return null;
    }

    /**
     * 分批校准用户的消息数量汇总数据
     */
    private Map<Long, Map<String, Object>> correctUserQSInfos(List<Long> userIds) {

        Map<Long, Map<String, Object>> correctResult = new HashMap<>();

        MessageQuantitySummaryServcie messageQuantitySummaryService = MessageServiceUtil
                .getMessageQuantitySummaryService();
        int batchCount = batchHandlePageSize();
        int totalCount = userIds.size();

        // Page count is the ceiling of totalCount / batchCount: 25 users with a batch size of 10
        // give 3 pages, covering indexes 0-9, 10-19 and 20-24. A batch size of zero throws
        // ArithmeticException, which the caller's catch turns into a null result.
        int pageCount = totalCount % batchCount != 0 ? totalCount / batchCount + 1 : totalCount / batchCount;

        for (int i = 0; i < pageCount; i++) {
            // The upper bound is clamped to totalCount so the last page may be shorter than
            // batchCount.
            List<Long> uIds = userIds.subList(i * batchCount,
                    (i + 1) * batchCount > totalCount ? totalCount : (i + 1) * batchCount);
            Map<Long, Map<String, Object>> result = messageQuantitySummaryService
                    .correctQuantitySummaryFromBizData(uIds);

            correctResult.putAll(result);
        }

        logger.debug("user correct over!");
        return correctResult;
    }

    /**
     * 1、处理不一致结果为日志，
     *
     * 2、 清理老的日志数据
     */
    private void handleLoginUserLogs(Map<Long, Date> loginUser, Map<Long, Map<String, Object>> correctResult) {
        // One timestamp is taken for the whole batch, so all log rows written in this call share
        // the same correct time.
        Date correctTime = TimeServiceHelper.now();

        Set<Map.Entry<Long, Map<String, Object>>> entries = correctResult.entrySet();

        List<DynamicObject> updateUserLogins = new ArrayList<>(entries.size());
        for (Map.Entry<Long, Map<String, Object>> entry : entries) {
            Long userId = entry.getKey();
            Map<String, Object> ret = correctResult.get(userId);
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_LOGINUSER);
            log.set("userid", userId);
            log.set("correcttime", correctTime);
            log.set("logintime", loginUser.get(userId));
            // The config field stores the comparison result entry from each user's correction map.
            log.set("config", ret.get(CORRECTCOMPARERESULT));
            updateUserLogins.add(log);
        }

        logger.debug(String.format("user correctResult calculate over![%s]", RequestContext.get().getTraceId()));
        if (!updateUserLogins.isEmpty()) {
            SaveServiceHelper.save(updateUserLogins.toArray(new DynamicObject[] {}));
        }

        // Old logs are cleared on every successful run, even when no new log rows were saved.
        clearLoginUserDatas();
    }

    private void clearLoginUserDatas() {
        Date currentTime = TimeServiceHelper.now();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTime);
        // Subtracts the configured days from now: with 30 days, rows whose login time is 30 days
        // ago or earlier are deleted.
        calendar.add(Calendar.DAY_OF_MONTH, -userLogsClearLine());
        Date clearDate = calendar.getTime();
        QFilter[] filters = new QFilter[] { new QFilter("logintime", "<=", clearDate) };
        DeleteServiceHelper.delete(ENTITY_LOGINUSER, filters);
    }
}
