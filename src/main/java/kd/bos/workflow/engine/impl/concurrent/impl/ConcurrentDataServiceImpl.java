/*
 * Queues a unit of concurrent work as a wf_concurrentdata row and, unless told to wait, starts a
 * background pass that drains rows of that business type. gatherConcurrentData builds the row in
 * CREATE state and saves it in its own new transaction. It then bumps a per-type cache counter and
 * calls dealConcurrentBizData, which checks a cache sign and a distributed lock before submitting
 * a ConcurrentDataThread under a per-type run-once key.
 */
package kd.bos.workflow.engine.impl.concurrent.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentBizType;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataState;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataThread;

public class ConcurrentDataServiceImpl implements ConcurrentDataService {

    private Log logger = LogFactory.getLog(this.getClass());

    @Override
    public void gatherConcurrentData(String data, ConcurrentBizType bizType, Map<String, Object> param) {
        // Delegates with a null creator, so the row gets no creater value.
        gatherConcurrentData(null, data, bizType, param);
    }

    @Override
    public void gatherConcurrentData(Long creator, String data, ConcurrentBizType bizType, Map<String, Object> param) {
        // A null business type drops the data silently: nothing is saved and nothing is scheduled.
        if (bizType == null) {
            return;
        }
        logger.debug(String.format("gatherConcurrentData and data[%s]", data));
        DynamicObject concurrentData = BusinessDataServiceHelper
                .newDynamicObject("wf_concurrentdata");
        concurrentData.set("type", bizType.getType());
        if (WfUtils.isNotEmpty(data)) {
            concurrentData.set("data", data);
        }

        concurrentData.set("state", ConcurrentDataState.CREATE.getState());
        // the deal thread orders and spans the rows by their create date
        concurrentData.set("createdate", WfUtils.now());
        if (WfUtils.isNotEmpty(creator)) {
            concurrentData.set("creater", creator);
        }

        // An empty or null param map is stored as a single space rather than left unset; otherwise
        // the map is serialized to JSON.
        concurrentData.set("param", WfUtils.isEmptyForMap(param) ? " " : SerializationUtils.toJsonString(param));

        try {

            // The save runs in a requires-new transaction so it commits or rolls back apart from
            // the caller's transaction; a failed save is rolled back and only logged, and the
            // counter and deal steps after it still run.
            TXHandle requiresNew = TX.requiresNew();
            try {
                SaveServiceHelper.save(new DynamicObject[] { concurrentData });

            } catch (Exception e) {
                requiresNew.markRollback();
                // 处理异常
                logger.warn(WfUtils.getExceptionStacktrace(e));
            } finally {
                requiresNew.close();
            }

            // 查询param参数配置，如果是强制处理直接处理
            boolean isImmediatelyhandle = true;
            // Processing is immediate by default; only an explicit Boolean false under this key
            // defers it, and a value of another type throws ClassCastException, which the outer
            // catch logs.
            if (param != null && param.containsKey("isImmediatelyhandle")) {
                isImmediatelyhandle = (Boolean)param.get("isImmediatelyhandle");
            }

            if (isImmediatelyhandle) {
                // 增加redis计数,超时时间为2天
                MsgServiceCacheHelper.incConcurrentCounter(bizType.getType(), 60*60*24*2);
                dealConcurrentBizData(bizType);
            }

        } catch (Exception e) {
            logger.error("gatherConcurrentData is error " + WfUtils.getExceptionStacktrace(e));
        }
    }

    private void dealConcurrentBizData(ConcurrentBizType bizType) {

        try {
            // 检测是否已有处理标记
            String concurrentDataSign = MsgServiceCacheHelper.getConcurrentDataSign(bizType.getType());
            // A non-empty sign means a deal pass is already under way for this type; if reading
            // the sign fails, the failure is logged and the method carries on as though no sign
            // existed.
            if (WfUtils.isNotEmpty(concurrentDataSign)) {
                logger.debug("no redis sign and the deal thread exist");
                return;
            }
        } catch (Exception e) {
            logger.warn("query concurrent sign from redis is error " + WfUtils.getExceptionStacktrace(e));
        }

        // The sign is set before the lock check, so later gather calls return early even when no
        // new thread is started here.
        MsgServiceCacheHelper.putConcurrentDatdSign(bizType.getType());

        String key = "wf_dealConcurrentData_" + bizType.getType();

        // 查询分布式锁，判断是否有线程正在处理
        DLockInfo lockInfo = DLock.getLockInfo(key);

        if (lockInfo == null) {
            // 正常为null
            ThreadPools.executeOnceIncludeRequestContext(key, new ConcurrentDataThread(bizType));
            logger.debug(String.format("dealConcurrentBizData_thread, begine newThread deal data, bizType[%s]",
                    bizType.getType()));
        } else {
            // 异常为not null
            logger.debug("find lockinfo and the deal thread exist");
        }

    }
}
