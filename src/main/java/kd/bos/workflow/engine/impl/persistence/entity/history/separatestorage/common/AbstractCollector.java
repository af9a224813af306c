/*
 * Merges history rows read from several separate-storage locations into one result, with each
 * location queried by an ISelector. serialCollect runs the selectors one after another and tags
 * each row with its storage key; serialCollectDataCount adds up their counts; parallelCollect runs
 * them on a thread pool and unions whatever finished. A selector that throws is logged and skipped
 * rather than ending the collection. Subclasses build selectors with the create helpers, pick the
 * storage keys to query with getSeparateStorageKeys, and map sort clauses to aliased columns with
 * getAliasOrderByStr.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history.separatestorage.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.thread.ThreadTruck;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.separatestorage.FieldNameAliasMapper;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.nocode.NoCodeFlowUtil;

/**
 * 数据收集基类
 */
public abstract class AbstractCollector implements ICollector {

    private static final Log logger = LogFactory.getLog(AbstractCollector.class);

    @Override
    public DataSet serialCollect(List<ISelector> selectors) {
        // Null or empty input returns null rather than an empty DataSet, so callers have to check
        // for null.
        if (WfUtils.isEmptyForCollection(selectors)) {
            logger.debug(String.format("selectors list is empty. current collector:[%s]", getClass().getSimpleName()));
            return null;
        }

        DataSet result = null;
        // Kept outside the try so the catch can report which storage key failed.
        ISelector selector = null;
        for (ISelector iSelector : selectors) {
            try {
                selector = iSelector;
                // Wrapping the key in double quotes makes it a string constant, so each row of
                // this DataSet gets a separateStorageKey column holding its source key; for
                // example, key K adds the value K to every row.
                String expr = "\"" + selector.getSeparateStorageKey() + "\"";
                DataSet ds = selector.getDataSet();
                ds = ds.addField(expr, "separateStorageKey");

                // The first DataSet that succeeds becomes the result and each later one is unioned
                // onto it; if every selector throws, null is returned.
                result = result == null ? ds : result.union(ds);
            } catch (Exception e) {
                logger.error(String.format("Data serial collect error. current collector:[%s], current separateStorageKey:[%s], error msg:[%s]",
                        this.getClass().getSimpleName(), selector == null ? "" : selector.getSeparateStorageKey(), WfUtils.getExceptionStacktrace(e)));
            }
        }

        return result;
    }

    @Override
    public int serialCollectDataCount(List<ISelector> selectors) {
        if (WfUtils.isEmptyForCollection(selectors)) {
            logger.warn(String.format("selectors list is empty. current collector:[%s]", getClass().getSimpleName()));
            return 0;
        }

        // A selector that throws adds nothing apart from an error log entry; for example, counts
        // of 3, an exception, and 5 give 8.
        int count = 0;
        ISelector selector = null;
        for (ISelector iSelector : selectors) {
            try {
                selector = iSelector;
                count += selector.getDataCount();
            } catch (Exception e) {
                logger.error(String.format("Data serial collect error. current collector:[%s], current separateStorageKey:[%s], error msg:[%s]",
                        this.getClass().getSimpleName(), selector == null ? "" : selector.getSeparateStorageKey(), WfUtils.getExceptionStacktrace(e)));
            }
        }

        return count;
    }

    @Override
    public DataSet parallelCollect(List<ISelector> selectors) {
        if (WfUtils.isEmptyForCollection(selectors)) {
            logger.debug(String.format("selectors list is empty. current collector:[%s]", getClass().getSimpleName()));
            return null;
        }

        // One thread per configured storage key, with one thread when that number is zero or
        // negative; the pool size does not depend on how many selectors there are.
        int separateStorageKeysNum = SeparateStorageType.getSeparateStorageKeysNum();
		int nThreads = separateStorageKeysNum > 0 ? separateStorageKeysNum : 1;
        ExecutorService es = ThreadPools.newExecutorService("WF_PARALLEL_COLLECT_DATA", nThreads);
        // Keyed by storage key, so when two selectors share a key, only the one that finished last
        // is kept.
        Map<String, DataSet> resultMap = new ConcurrentHashMap<>(selectors.size());
        DataSet unionResult = null;

        boolean closeDataSet = false;
		try {
			// The latch counts one per selector and each task counts down in its finally block, so
			// await returns once every task has either succeeded or failed.
			CountDownLatch cdl = new CountDownLatch(selectors.size());
	        for (ISelector selector : selectors) {
	            es.submit(() -> {
	                try {
	                    DataSet dataSet = selector.getDataSet();
	                    // Unlike serialCollect, no separateStorageKey column is added here.
	                    resultMap.put(selector.getSeparateStorageKey(), dataSet);
	                } catch (Exception e) {
	                    logger.error(String.format("data collect error. current collector:[%s], current separateStorageKey:[%s], error msg:[%s]",
	                            this.getClass().getSimpleName(), selector.getSeparateStorageKey(), WfUtils.getExceptionStacktrace(e)));
	                } finally {
	                    cdl.countDown();
	                }
	            });
	        }
	
	        try {
	            // Waits with no timeout; a selector that hangs blocks this thread.
	            cdl.await();
	        } catch (InterruptedException interruptedException) {
				logger.error(String.format("data collector main thread await error [%s]", WfUtils.getExceptionStacktrace(interruptedException)));
				// On interrupt, the finally block closes any DataSets already collected before the
				// WFEngineException is thrown.
				closeDataSet = true;
	            throw new WFEngineException("data collector main thread await error.", interruptedException);
	        }
	
	        if (!resultMap.isEmpty()) {
	            // Union order follows the map's iteration, not the order of the selectors list.
	            for (Map.Entry<String, DataSet> entry : resultMap.entrySet()) {
	                try {
	                    DataSet dataSet = entry.getValue();
	
	                    unionResult = unionResult == null ? dataSet : unionResult.union(dataSet);
	                } catch (Exception e) {
	                    logger.error(String.format("dataSet union error. current collector:[%s], error msg:[%s]", this.getClass().getSimpleName(), WfUtils.getExceptionStacktrace(e)));
	                }
	            }
	        }
		} finally {
			// Stops the pool from taking new tasks; on the normal path every submitted task has
			// already finished.
			es.shutdown();
			// DataSets are closed here only on the interrupt path; on a normal return the caller
			// owns unionResult and must close it.
			if (closeDataSet) {
				if (unionResult != null) {
					unionResult.close();
				}
				
				if (!resultMap.isEmpty()) {
					resultMap.values().forEach(DataSet::close);
				}
			}
		}

        return unionResult;
    }

    protected DefaultSqlSelector createDefaultSelector(String algoKey, DBRoute dbRoute, String sql, List<Object> params, String separateStorageKey) {
        return new DefaultSqlSelector(algoKey, dbRoute, sql, params, separateStorageKey);
    }

    protected DefaultSqlSelector createDefaultSelector(String sql, List<Object> params, String separateStorageKey) {
        // The algo key is the collector's class name, an underscore and the key, for example
        // <class name>_K for key K, and the route defaults to WfUtils.WFS.
        String algoKey = String.format("%s_%s", this.getClass().getName(), separateStorageKey);
        return createDefaultSelector(algoKey, WfUtils.WFS, sql, params, separateStorageKey);
    }

    protected DefaultSqlSelector createDefaultSelector(String algoKey, String sql, List<Object> params, String separateStorageKey) {
        return createDefaultSelector(algoKey, WfUtils.WFS, sql, params, separateStorageKey);
    }

    protected EntitySelector createEntitySelector(String algoKey, String entity, String queryFields, QFilter[] qFilters, String orderBy,int start,int limit, String separateStorageKey) {
        return new EntitySelector(algoKey, entity, queryFields, qFilters, orderBy, start,limit,separateStorageKey);
    }

    protected EntitySelector createEntitySelector(String algoKey, String entity, QFilter[] qFilters, String separateStorageKey) {
        return new EntitySelector(algoKey, entity, qFilters, separateStorageKey);
    }

    protected abstract String getOriginalEntityNumber();

    protected List<String> getSeparateStorageKeys() {
        List<String> separateStorageKeys = new ArrayList<>();

        // Every configured storage key is returned only when the no-code licence is present and
        // separate storage is enabled; otherwise the list holds only the ORIGINAL key.
        if (NoCodeFlowUtil.hasNoCodeLicense() && WfConfigurationUtil.enableSeparateStorage()) {
            separateStorageKeys = SeparateStorageType.getSeparateStorageKeys();
        } else {
            separateStorageKeys.add(SeparateStorageType.ORIGINAL.getKey());
        }

        return separateStorageKeys;
    }

    protected List<String> getSeparateStorageKeys(String source) {
        // The source "messageCenter" follows the licence-and-config rule; any other source depends
        // on the current thread's ThreadTruck value.
        if ("messageCenter".equals(source)) {
            return this.getSeparateStorageKeys();
        }

        List<String> separateStorageKeys = new ArrayList<>();
        // Returns exactly one key: NOCODE when the thread's separateStorageKey equals NOCODE's
        // key, and ORIGINAL otherwise, including when the value is absent.
        Object noCode = ThreadTruck.get("separateStorageKey");
        if (noCode != null && SeparateStorageType.NOCODE.getKey().equals(noCode)) {
            separateStorageKeys.add(SeparateStorageType.NOCODE.getKey());
        } else {
            separateStorageKeys.add(SeparateStorageType.ORIGINAL.getKey());
        }
        return separateStorageKeys;
    }

    /**
     * Rewrites each "field direction" item through the alias map for the type, e.g. "a desc,b asc"
     * becomes "<alias of a> desc,<alias of b> asc"; a field without a direction keeps its alias
     * alone. Other items are dropped. A field with no alias is written as "null".
     */
    protected String getAliasOrderByStr(String orderBy, String type) {
        // A blank orderBy is returned unchanged, null included, and a blank type skips aliasing.
        if (StringUtils.isBlank(orderBy) || StringUtils.isBlank(type)) {
            return orderBy;
        }
        Map<String, String> aliasFieldNameMap = FieldNameAliasMapper.getAliasFieldNameMap(type);
        String[] orderByArray = orderBy.trim().split(",");
        StringBuilder result= new StringBuilder();
        for (String orderByItem : orderByArray) {
            // Splitting on a single space means that "a  desc" with two spaces gives three parts
            // and is dropped.
            String[] os =orderByItem.trim().split(" ");
            if(os.length == 2){
                result.append(aliasFieldNameMap.get(os[0])).append(" ").append(os[1]).append(",");
            } else if (os.length == 1 && os[0].length() > 0) {
                result.append(aliasFieldNameMap.get(os[0])).append(",");
            }
        }
        // Strips the trailing comma; empty if no item was kept.
        return result.length() == 0 ? "" : result.substring(0,result.length() - 1);
    }

}
