/*
 * Static helpers for the event engine. checkIfContinue decides whether a new acquire round may
 * start for a sharing id. ifMatchWhiteList decides whether a job's failure is covered by an
 * exception white list, and three methods queue insert, delete and update statements for
 * t_evt_devopstask on the command context's SQL session. The white-list path calls isInWhiteList,
 * then builds or reuses a cached per-execution map of error codes and message keywords, and then
 * matchException tests the exception against that map. On a miss, both white-list lookups fill
 * EvtCacheHelper, so later calls read the cache instead of querying evt_whitelist_config.
 */
package kd.bos.bec.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.BatchSQLInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.BizErrorInfo;
import kd.bos.workflow.exception.ExceptionUtil;

public class EvtEngineUtils {
    protected static Log                logger = LogFactory.getLog(EvtEngineUtils.class);

    /**
     * Returns true when no job ids are cached for the sharing id, or when every cached job is
     * ERRORED or COMPLETED. The first job that is unfinished or not found returns false at once
     * and leaves the cached ids in place for the next check.
     */
    public static boolean checkIfContinue(String sharingId) {
        String[] jobIds = EvtCacheHelper.getAcquireEvtJobIds(sharingId);
        if (jobIds == null || jobIds.length < 1) {
            return true;
        }

        for (String jobId : jobIds) {
            // Needs an active command context; findBothJobById looks the job up by the numeric
            // form of the cached id string.
            EvtJobEntity entity = Context.getCommandContext().getEvtJobEntityManager().findBothJobById(Long.valueOf(jobId));
            // A job that can no longer be found also counts as not consumed, which blocks the next
            // round.
            if (entity == null || (!JobStateEnum.ERRORED.getNumber().equals(entity.getState())
                    && !JobStateEnum.COMPLETED.getNumber().equals(entity.getState()))) {
                logger.info(String.format("捡漏checkIfContinue上次还没消费-%1$s-%2$s", sharingId, jobId));
                return false;
            }
            logger.info(String.format("捡漏checkIfContinue上次的已经消费了-%1$s-%2$s", sharingId, jobId));
        }

        // The cached ids are dropped only after every job has been confirmed finished, so a
        // partial pass never clears them.
        EvtCacheHelper.removeAcquireEvtJobId(sharingId);
        return true;
    }

    /**
     * Returns true only when the job's execution id is on the white list and the exception matches
     * a configured code or message keyword. Any exception thrown along the way is logged and
     * yields false.
     */
    public static boolean ifMatchWhiteList(ExecuteJob job, Throwable exception) {
        try {
            if (!isInWhiteList(job.getExecutionId())) {
                return false;
            }

            logger.debug(String.format("命中白名单：%s", job.getExecutionId()));

            Map<String, String> cacheExceptionMap = EvtCacheHelper.getWhiteListMap(String.valueOf(job.getExecutionId()));
            if (cacheExceptionMap == null) {
                cacheExceptionMap = new HashMap<>(1);
            }
            // A non-empty cached map, including the single placeholder entry added below, skips
            // reloading the configuration.
            if (!cacheExceptionMap.isEmpty()) {
                return matchException(job, cacheExceptionMap, exception);
            }

            // Loads the white-list record whose id equals the execution id; if none exists, the
            // next line throws, and the catch returns false.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(job.getExecutionId(),
                    EntityMetadataCache.getDataEntityType("evt_whitelist_config"));
            DynamicObjectCollection entities = dyn.getDynamicObjectCollection("entryentity");

            // Keys encode the match kind: code entries (type "0") take 1, 2, 3…, and
            // message-keyword entries (type "1") take 10001, 10002…. matchException tests key <
            // 10000 and key > 10000 to tell them apart.
            int i = 1;
            int j = 10001;
            for (DynamicObject entity : entities) {
                // Only entries whose status is "1" are used.
                if (!"1".equalsIgnoreCase(entity.getString("status"))) {
                    continue;
                }

                String type = entity.getString("type");
                // The localized content maps a locale key to its text, so one entry can add
                // several map values, one per non-empty language.
                Map<String, String> map = entity.getLocaleString("content");

                if (StringUtils.isEmpty(type)) {
                    continue;
                }

                for (Map.Entry<String, String> entry : map.entrySet()) {

                    if (StringUtils.isEmpty(entry.getValue())) {
                        continue;
                    }

                    if ("0".equalsIgnoreCase(type)) {
                        // Each value is stored as "<locale>##<text>"; matchException splits on
                        // "##" to compare the locale with the request language.
                        cacheExceptionMap.put(String.valueOf(i), String.valueOf(entry.getKey()) + "##" + entry.getValue());
                        i++;
                        continue;
                    } else if ("1".equalsIgnoreCase(type)) {
                        cacheExceptionMap.put(String.valueOf(j), String.valueOf(entry.getKey()) + "##" + entry.getValue());
                        j++;
                    }

                }
            }
            // The placeholder key 10000 passes neither range test in matchException, and it keeps
            // the cached map non-empty so the check above skips reloading next time.
            if (cacheExceptionMap.isEmpty()) {
                cacheExceptionMap.put("10000", "");
            }
            EvtCacheHelper.addWhiteListMap(String.valueOf(job.getExecutionId()), cacheExceptionMap);
            return matchException(job, cacheExceptionMap, exception);
        } catch (Exception e) {
            logger.warn(String.format("there is error on getting matchWhiteList value,msg is [%s]", e.getMessage()));
        }
        return false;
    }

    /**
     * Looks the id up in the cached white-list array, or on a miss collects the ids of all
     * configurations that have an enabled entry and caches them. Empty ids and errors give false.
     */
    private static boolean isInWhiteList(Long id) {
        try {
            if (WfUtils.isEmpty(id)) {
                return false;
            }

            String subscriptionId = String.valueOf(id);
            String[] whiteListArr = EvtCacheHelper.getWhiteList();
            if (whiteListArr != null && whiteListArr.length > 0) {
                return new HashSet<>(Arrays.asList(whiteListArr)).contains(subscriptionId);
            }

            Set<String> whiteListSet = new HashSet<>();

            // The filter is on the entry status, so a configuration with several enabled entries
            // returns its id more than once; the set removes the duplicates.
            try (DataSet ds = QueryServiceHelper.queryDataSet("GetEventWhiteListConfig", "evt_whitelist_config", "id",
                    new QFilter[] { new QFilter("entryentity.status", "=", "1") }, null);) {

                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    String idStr = row.getString("id");
                    if (!whiteListSet.add(idStr)) {
                        // exists
                    }
                }
            }

            // Adding "000" keeps the cached set non-empty so the length check above serves later
            // calls from the cache even when nothing is configured.
            if (whiteListSet.size() < 1) {
                whiteListSet.add("000");
            }

            EvtCacheHelper.addWhiteList(whiteListSet);
            return whiteListSet.contains(subscriptionId);
        } catch (Exception e) {
            logger.warn(String.format("there is error on getting isInWhiteList value,msg is [%s]", e.getMessage()));
        }
        return false;
    }

    /**
     * Only KDException failures are matched. A single error code must equal a code entry exactly.
     * A comma-separated code such as "A,B" is split, and each listed code found among the entries
     * is counted. A message matches when it contains any keyword entry. Entries whose locale
     * differs from the request language are ignored.
     */
    private static boolean matchException(ExecuteJob job, Map<String, String> cacheExceptionMap, Throwable exception) {
        try {
            if (!(exception instanceof KDException)) {
                return false;
            }
            BizErrorInfo errorInfo = ExceptionUtil.getBizErrorCodeAndMsg(exception);
            String code = null;
            List<String> codeList = null;

            // When the code holds a comma, code stays null and only codeList is filled, so the
            // exact-code test below cannot fire.
            if (WfUtils.isNotEmpty(errorInfo.getErrCode()) && errorInfo.getErrCode().contains(",")) {
                codeList = Arrays.asList(StringUtils.split(errorInfo.getErrCode(), ","));
            } else {
                code = errorInfo.getErrCode();
            }

            String message = errorInfo.getErrMsg();

            // This early exit looks at code and message only.
            if (StringUtils.isEmpty(code) && StringUtils.isEmpty(message)) {
                return false;
            }

            int key;
            int matchCodes = 0;
            for (Map.Entry<String, String> entry : cacheExceptionMap.entrySet()) {
                if (!RequestContext.get().getLang().toString().equals(entry.getValue().split("##")[0])) {
                    continue;
                }
                String content = entry.getValue().split("##")[1];
                if (StringUtils.isEmpty(content)) {
                    continue;
                }
                key = Integer.parseInt(entry.getKey());
                // An exact code hit returns at once; the code is written into both placeholders of
                // the job's message.
                if (key < 10000 && content.equals(code)) {
                    logger.debug(String.format("hit white list error code：%s", content));
                    job.setExceptionMessage(
                            String.format(ResManager.loadKDString("命中异常白名单，正常执行，异常编码：%1$s，命中编码：%2$s。", "EvtEngineUtils_0", "bos-wf-engine"), code, code));
                    return true;
                }
                // List hits do not return; they are counted over all entries. For example, with
                // code "A,B" and code entries "B" and "C", matchCodes ends at 1.
                if (key < 10000 && codeList != null && codeList.contains(content)) {
                    logger.debug(String.format("hit white list error code：%s", content));
                    matchCodes++;
                }
                // A keyword hit returns at once, recording the full message and the keyword
                // matched.
                if (key > 10000 && StringUtils.isNotEmpty(message) && message.contains(content)) {
                    logger.debug(String.format("hit white list error msg：%s", content));
                    job.setExceptionMessage(String.format(
                            ResManager.loadKDString("命中异常白名单，正常执行，异常信息：%1$s，命中关键字：%2$s。", "EvtEngineUtils_1", "bos-wf-engine"), message, content));
                    return true;
                }
            }

            // Reached only when no single-code or keyword hit returned earlier; one or more list
            // hits are enough.
            if (codeList != null && matchCodes > 0) {
                job.setExceptionMessage(String.format(
                        ResManager.loadKDString("命中异常白名单，正常执行，异常编码集合：%1$s，命中：%2$s次。", "EvtEngineUtils_2", "bos-wf-engine"), codeList, matchCodes));
                return true;
            }
        } catch (Exception e) {
            logger.error(String.format("there is error on getting matchException value,msg is [%s]", e.getMessage()));
        }
        return false;
    }

    /**
     * Queues at most one task row per subscription and type. The existence check reads
     * evt_devops_task through the query service, while the insert itself is only added to the
     * session's batch list.
     */
    public static void insertOneTask(CommandContext commandContext, Long subscriptionId, String type) {
        if (QueryServiceHelper.exists("evt_devops_task",
                new QFilter[] { new QFilter("subscriptionid", "=", subscriptionId), new QFilter("type", "=", type) })) {
            return;
        }
        StringBuilder batchSql = new StringBuilder();

        batchSql.append("insert into t_evt_devopstask").append(" (fid,fsubscriptionid,ftype,fcreatedate,fmodifydate)").append(" values")
                .append(" (?,?,?,?,?)");

        List<Object[]> insertParamsList = new ArrayList<>(1);
        // The primary key comes from ORM id generation for evt_devops_task; both date columns are
        // set to the current time.
        long id = ORM.create().genLongId("evt_devops_task");
        insertParamsList.add(new Object[] { Long.valueOf(id), subscriptionId, type, WfUtils.now(), WfUtils.now() });

        commandContext.getDbSqlSession().addBatchSQLInfo(new BatchSQLInfo(batchSql.toString(), insertParamsList, Integer.valueOf(1)));
    }

    /**
     * Queues removal of every task row for the subscription and type.
     */
    public static void deleteTask(CommandContext commandContext, Long subscriptionId, String type) {
        String sql = "delete from t_evt_devopstask where fsubscriptionid = ? and ftype = ? ";
        List<Object[]> params = new ArrayList<>(1);
        params.add(new Object[] { subscriptionId, type });
        commandContext.getDbSqlSession().addBatchSQLInfo(new BatchSQLInfo(sql, params, Integer.valueOf(1)));
    }

    /**
     * Queues a refresh of fmodifydate on the matching rows; creation date and other columns are
     * left unchanged.
     */
    public static void updateTask(CommandContext commandContext, Long subscriptionId, String type) {
        String batchSql = "update t_evt_devopstask set fmodifydate = ? where fsubscriptionid = ? and ftype = ? ";

        List<Object[]> paramsList = new ArrayList<>();

        paramsList.add(new Object[] { WfUtils.now(), subscriptionId, type });

        BatchSQLInfo batchSQLInfo = new BatchSQLInfo(batchSql, paramsList, Integer.valueOf(1));

        commandContext.getDbSqlSession().addBatchSQLInfo(batchSQLInfo);
    }
}
