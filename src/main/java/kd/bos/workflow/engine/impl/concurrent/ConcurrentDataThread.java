/*
 * Processes queued rows for one business type in the background. Under a per-type distributed
 * lock, it repeatedly loads waiting rows of that type from wf_concurrentdata, oldest first. It
 * hands each batch to the type's plugin, then deletes or marks the rows the plugin reports as
 * handled. The loop stops when nothing is handled, a configured total is reached, the cache
 * counter shows no pending work, the empty polls run out, or an error occurs.
 */
package kd.bos.workflow.engine.impl.concurrent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

/**
 * 并发数据处理Thread.<br>
 */
public class ConcurrentDataThread implements Runnable {

    private Log logger = LogFactory.getLog(this.getClass());
    
    /**
     * 最大空转次数(100次)
     */
    private static final int maxEmptyLoopTimes = 100;
    
    /**
     * 限制最大处理条数.
     */
    public static final int MAXDEALQSINFOS = 500000;
    
    private ConcurrentDataDealService concurrentDataDealService = null;
    
    private ConcurrentBizType bizType;
    
    public ConcurrentDataThread(ConcurrentBizType bizType) {
    	this.bizType = bizType;
    }
    
    @Override
    public void run() {
        try {
            logger.debug(String.format("dealConcurrentBizData_thread, ready for start newThread, bizType[%s] ", this.bizType.getType()));
            // The lock key embeds the type, so different types can run in parallel while two
            // threads for the same type cannot both process it.
            String key = "wf_dealConcurrentData_"+this.bizType.getType();
            String descption = "use lock and traceId_" + RequestContext.get().getTraceId();
            try(DLock lock = DLock.create(String.format(key), descption).fastMode()){
	            // Waits up to 60 seconds (60 * 1000 ms) for the lock. If the lock is not obtained,
	            // the thread does no work, but the finally block still clears the type's sign.
	            boolean lockSuccess = lock.tryLock(60 * 1000);
	            if (lockSuccess) {
	            	logger.debug(String.format("dealConcurrentBizData_thread, get lock, bizType[%s] ", this.bizType.getType()));
	                dealBizData();
	            }
            }
        } catch (Exception e) {
            logger.error("dealConcurrentBizData_thread, run thread to deal biz data has error:" + WfUtils.getExceptionStacktrace(e));
        }  finally {
        	MsgServiceCacheHelper.removeConcurrentDataSign(this.bizType.getType());
        }
    }
    
    /**
     * 这里处理业务数据.
     */
    private void dealBizData() {
    	boolean isBreakLoops = Boolean.FALSE;
    	// emptyLoopTimes counts consecutive polls that found no rows while the cache counter was
    	// still positive. It resets to zero whenever a batch is found.
    	int emptyLoopTimes = 0;
    	int dealQSInfosCount = 0;
    	// The running total of handled ids is checked against this configured cap. For example,
    	// with a cap of 1000 and batches of 500 handled ids, the loop stops after the second
    	// batch.
    	int max_dealQSInfosCount = WfConfigurationUtil.getMaxDealQSInfos();
        do {
        	try {
        		// After 100 consecutive empty polls, each preceded by a 50 ms sleep, the thread
        		// gives up after roughly five seconds of waiting plus query time.
        		if(emptyLoopTimes >= maxEmptyLoopTimes) {
        			logger.debug("ConcurrentDataThread_emptyLoopTimes_break:");
        			break;
        		}
        		this.concurrentDataDealService = ConcurrentBizPluginFactory.getPlugin(bizType);
	            QFilter f1 = new QFilter(ConcurrentDataService.TYPE, "=", this.bizType.getType());
	            QFilter f2 = new QFilter(ConcurrentDataService.STATE, "=", ConcurrentDataState.CREATE.getState());
	            // Loads at most maxQueryDatas rows (500 unless the plugin overrides it) that are
	            // still in create for this type. They are sorted by createdate, and
	            // canContinueDealData relies on that order.
	            DynamicObject[] dataArray = BusinessDataServiceHelper.load(ConcurrentDataService.ENTITY_CONCURRENTDATA, "id,data,param,modifydate,state,createdate,creater", 
	            		new QFilter[]{f1, f2}, ConcurrentDataService.CREATEDATE, this.concurrentDataDealService.maxQueryDatas());
	            if(dataArray != null && dataArray.length > 0) {
	            	emptyLoopTimes = 0;
	            	ConcurrentDataDealResult dealResult = this.dealData(dataArray);
	            	// A null result covers both a plugin returning null and a batch held back by
	            	// canContinueDealData. In either case the loaded rows stay in create and the
	            	// loop ends.
	            	if (dealResult == null || dealResult.getConcurrentDataIds() == null 
	            			|| dealResult.getConcurrentDataIds().isEmpty()) {
    		            isBreakLoops = Boolean.TRUE;
	            	} else {
	            		dealQSInfosCount += dealResult.getConcurrentDataIds().size();
	            		if (dealQSInfosCount >= max_dealQSInfosCount) {
	            			logger.debug(String.format("dealConcurrentBizData_thread dealData count[%s] more than [%s], so break loop.", dealQSInfosCount, 
	                        		max_dealQSInfosCount));
	    		            isBreakLoops = Boolean.TRUE;
	    				}
	            	}
	            } else {
	            	Thread.sleep(50);
	            	// An empty poll with a positive counter keeps the thread polling. A missing or
	            	// non-positive counter ends the loop, and a non-numeric counter throws and
	            	// ends it through the catch.
	            	String concurrentCounter = MsgServiceCacheHelper.getConcurrentCounter(this.bizType.getType());
	            	if (concurrentCounter != null && Integer.parseInt(concurrentCounter) > 0) {
	            		logger.debug("ConcurrentDataThread_emptyLoopTimes:" + emptyLoopTimes);
	            		emptyLoopTimes++;
	            	} else {
	            		isBreakLoops = Boolean.TRUE;
	            	}
	            }
        		
        	}catch (Exception e) {
        		logger.error("dealConcurrentBizData_thread has error" + WfUtils.getExceptionStacktrace(e));
        		// Any failure in a pass ends the loop instead of retrying, and rows not yet
        		// handled remain in create.
        		isBreakLoops = Boolean.TRUE;
        	}
        } while (!isBreakLoops);
    }
    
    /**
     * Converts the rows to ConcurrentData, applies the throttling check, lets the plugin process
     * the batch, then finalizes only the ids the plugin reports. Returns null when the check or
     * the plugin yields nothing.
     */
    private ConcurrentDataDealResult dealData(DynamicObject[] dataArray) {
    	List<ConcurrentData> concurrentDatas = new ArrayList<>(dataArray.length);
        for (DynamicObject dc : dataArray) {
        	concurrentDatas.add(this.packageConcurrentData(dc));
        }
        
        if (!canContinueDealData(concurrentDatas)) {
        	return null;
        }
        
        ConcurrentDataDealResult dealResult = this.concurrentDataDealService.dealConcurrentDataToBizDB(concurrentDatas);
        if (dealResult == null) {
        	return dealResult;
        }
        
        afterDealData(dealResult, dataArray);
        
        return dealResult;
    }
    
    /**
     * Check whether you can continue to deal the data.
     * @param concurrentDatas
     * @return
     */
    private boolean canContinueDealData(List<ConcurrentData> concurrentDatas) {
    	// With no config, or with a minDataSize of zero or less, every non-empty batch is
    	// processed.
    	RegulationConfig regulationConfig = this.concurrentDataDealService.getRegulationConfig();
    	if (regulationConfig == null) {
    		return true;
    	}
    	int minDataSize = regulationConfig.getMinDataSize();
    	if (minDataSize <= 0) {
    		// 不限制数据条数处理
    		return true;
    	}
    	// Example: with minDataSize 100, loading 120 rows passes at once; with 40 rows, the age of
    	// the oldest row decides.
    	if (concurrentDatas.size() >= minDataSize) {
    		return true;
    	}
    	// 当前取到数据比指定数据量小 
    	long minTimeSpan = regulationConfig.getMinTimeSpan();
    	// With too few rows and no time span, a small batch is never processed here; it waits
    	// until more rows accumulate.
    	if (minTimeSpan <= 0) {
    		// 不限制时间段的处理
    		return false;
    	}
        // Rows arrive ordered by createdate, so the first row is the oldest; its age is measured
        // against the current time. A null createdate throws here.
        Date firstDate = concurrentDatas.get(0).getCreaterDate();
        long firstTime = firstDate.getTime();

        long lastTime = System.currentTimeMillis();
        // minTimeSpan is in seconds. Example: span 30, first at 10:00:00, now 10:00:20:
        // 10:00:30 is after the current time, so the small batch waits.
        if (firstTime + minTimeSpan * 1000 > lastTime) {
        	// 时间段内的数据还不够继续处理的
    		logger.debug(String.format("dealConcurrentBizData_thread canContinueDealData size[%s]", concurrentDatas.size()));
        	return false;
        }
    	// Reached when the oldest row is at least minTimeSpan seconds old, so a small batch is
    	// released once it has waited long enough.
    	return true;
    }
    
    /**
     * 成功处理后，将相关数据处理完成.
     * @param dealResult
     * @param dataArray
     */
    private void afterDealData(ConcurrentDataDealResult dealResult, DynamicObject[] dataArray) {
    	// Only ids listed by the plugin are finalized. Rows it omits keep the create state and
    	// match the query again on the next pass.
    	List<Long> concurrentDataIds = dealResult.getConcurrentDataIds();
    	if (concurrentDataIds == null || concurrentDataIds.isEmpty()) {
    		return;
    	}
    	// The deletes or updates run in a transaction of their own, which is rolled back if any
    	// step throws.
    	TXHandle tx = TX.requiresNew("ConcurrentDataThread_afterDealData");
    	try {
    		boolean isClear = dealResult.isClear();
    		if (isClear) {
    			// When isClear is true (the default), rows are physically deleted by id, including
    			// any listed id that is not in the loaded batch.
    			QFilter[] filters = new QFilter[] {new QFilter(ConcurrentDataService.ID, "in", concurrentDataIds)};
    			DeleteServiceHelper.delete(ConcurrentDataService.ENTITY_CONCURRENTDATA, filters);
    		} else {
    			List<DynamicObject> updateDynamicObjects = new ArrayList<>(concurrentDataIds.size());
    			// Otherwise, only rows in this batch whose id the plugin listed get the dealDone
    			// state and a new modifydate, and they are saved together.
    			for (DynamicObject dataObject : dataArray) {
    				if(concurrentDataIds.contains(dataObject.getLong(ConcurrentDataService.ID))) {
    					dataObject.set(ConcurrentDataService.STATE, ConcurrentDataState.DEALDONE.getState());
        	            dataObject.set(ConcurrentDataService.MODIFYDATE, WfUtils.now());
        	            updateDynamicObjects.add(dataObject);
    				}
    			}
    			if(!updateDynamicObjects.isEmpty()) {
    				DynamicObject[] data = new DynamicObject[updateDynamicObjects.size()];
            		SaveServiceHelper.save(updateDynamicObjects.toArray(data));
    			}
    		}
    		// The counter drops by the number of listed ids; dealBizData reads it on empty polls.
    		// The decrement is skipped when the delete or save throws.
    		MsgServiceCacheHelper.decrConcurrentCounter(this.bizType.getType(), concurrentDataIds.size());
    	}catch (Exception e) {
			logger.warn(String.format("dealConcurrentBizData_thread afterDealData error[%s]", WfUtils.getExceptionStacktrace(e)));
			tx.markRollback();
		}finally {
			if (tx != null) {
	            tx.close();
	        }
		}
    }

    /**
     * Copies id, data, creator and createdate from the row. param is parsed from JSON into a map
     * only when the text is non-empty; otherwise it stays null.
     */
    private ConcurrentData packageConcurrentData(DynamicObject data) {
        ConcurrentData concurrentData = new ConcurrentData();
        concurrentData.setId(data.getLong(ConcurrentDataService.ID));
        concurrentData.setData(data.getString(ConcurrentDataService.DATA));
        concurrentData.setCreator(data.getLong(ConcurrentDataService.CREATER));
        concurrentData.setCreaterDate(data.getDate(ConcurrentDataService.CREATEDATE));
        Map<String, Object> params = null;
        String param = data.getString(ConcurrentDataService.PARAM);
        if (WfUtils.isNotEmpty(param)) {
            params = SerializationUtils.fromJsonString(param, Map.class);
        }
        concurrentData.setParam(params);
        return concurrentData;
    }
	
}
