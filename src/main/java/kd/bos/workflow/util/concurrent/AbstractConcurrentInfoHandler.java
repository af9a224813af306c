/*
 * Defers a value computed by a subclass until the command context closes, whether it commits or
 * fails, then in a fresh transaction either writes it to the database or queues it in the cache
 * under cacheKey. The first caller that finds no block state for the key marks the key as blocked,
 * optionally under a distributed lock, and becomes the writer. The writer writes its own value,
 * then drains and writes the values queued by others, and finally clears the queue and the state.
 * A caller that finds the key blocked only adds its value to the queue. Subclasses supply
 * calculateValue and insertToDB, and no exception from this path reaches the closing context.
 */
package kd.bos.workflow.util.concurrent;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * @Description: 计算并行更新信息  抽象类 在事务commit 回滚的时候使用的对象
 */
public abstract class AbstractConcurrentInfoHandler implements CommandContextCloseListener, IConcurrentInfoHandler {

    private static Log logger = LogFactory.getLog(AbstractConcurrentInfoHandler.class);
	/**
	 * 缓存使用的K值
	 */
	private String cacheKey;
	
	/**
	 * Execution the subclass reads when computing and writing its value; its id also appears in
	 * the debug log.
	 */
	protected ExecutionEntity execution;

	protected Map<String, Object> params;//前置参数，计算并发数据的时候，可能会用到

	public AbstractConcurrentInfoHandler(String cacheKey, ExecutionEntity execution) {
		this.cacheKey = cacheKey;
		this.execution = execution;
	}

	/**
	 * Only this constructor sets params: a null map is replaced by an empty one, while the
	 * two-argument constructor leaves params null.
	 */
	public AbstractConcurrentInfoHandler(String cacheKey, ExecutionEntity execution
										, Map<String, Object> params) {
		this.cacheKey = cacheKey;
		this.execution = execution;
		if(params == null){
			params = new HashMap<>();
		}
		this.params = params;
	}

	/**
	 * Runs the same path as closeFailure, so the value is computed after the outer command whether
	 * it committed or rolled back.
	 */
	@Override
	public void closed(CommandContext commandContext) {
		insertOrCacheValue(commandContext);
	}

	/**
	 * 插入或者缓存结果数据
	 */
	protected void insertOrCacheValue(CommandContext ctx){
		// Every exception, including a failure to start the new transaction, is logged here and
		// not rethrown.
		try{
			CommandExecutor commandExecutor = ctx.getProcessEngineConfiguration().getCommandExecutor();
			// 创建新事务
			CommandConfig commandConfig = commandExecutor.getDefaultConfig().transactionRequiresNew();
			// The new transaction makes the write independent of the outer transaction, which may
			// already have rolled back.
			commandExecutor.execute(commandConfig, new Command<Void>() {

				@Override
				public Void execute(CommandContext commandContext) {
					boolean isUpdateInstance = false;
					try {
						commandContext.addAttribute("haha","ssss");
						//根据缓存key 判断，当前是否存在查询中的任务
						logger.debug(String.format("执行并发更新：%s,%s", cacheKey,execution.getId()));
						String value;
						if(!WfCacheHelper.exsitBlockState(cacheKey)){
							//如果使用分布式锁
							if(WfConfigurationUtil.isEnableLockForUpdateConcurrentData()){
								try(DLock lock = DLock.create(String.format(LockConstants.UPDATECONCURRENTDATA, cacheKey)
										, ResManager.loadKDString("更新并发数据", "AbstractConcurrentInfoHandler_1", "bos-wf-engine"))
										.fastMode()
								){
									// Waits up to 6000 ms; if the lock is not obtained,
									// isUpdateInstance stays false and this caller's value is
									// queued instead. The state is checked again inside the lock
									// because another caller may have set it after the first
									// check.
									if(lock.tryLock(6000L )){
										if(!WfCacheHelper.exsitBlockState(cacheKey)) {
											isUpdateInstance = true;
											WfCacheHelper.setBlockState(cacheKey, "bolcking");
										}
									}
								}
							}else{
								if(!WfCacheHelper.exsitBlockState(cacheKey)) {
									isUpdateInstance = true;
									WfCacheHelper.setBlockState(cacheKey, "bolcking");
								}
							}
							//计算结果
							value = calculateValue(commandContext);
							logger.debug(String.format("calculateValue:%s", value));
							// The writer writes its own value first, then takes queued values
							// until getBlockedItem returns null.
							if(isUpdateInstance){
								//写入到数据库
								insertToDB(value,commandContext);
								//查询队列中信息，并反复写入处理
								int i = 0;
								while((value = WfCacheHelper.getBlockedItem(cacheKey)) != null){
									logger.debug(String.format("更新队列中信息%s", value));
									i++;
									// The 16th value taken from the queue throws before it is
									// written; the catch below then recomputes and writes
									// directly.
									if( i >15){
										throw new WFException(WFErrorCode.concurrentUpdateError(),
												String.format(ResManager.loadKDString("从队列中获取15次+还没有空，当前队列%s",
														"AbstractConcurrentInfoHandler_2", "bos-wf-engine")
														, WfUtils.listToString(WfCacheHelper.getBlockQueueValus(cacheKey), ",")));
									}
									insertToDB(value,commandContext);
								}

								// Clearing both the queue and the state lets the next caller for
								// this key become the writer.
								WfCacheHelper.removeBlockQueue(cacheKey);
								WfCacheHelper.removeBlockState(cacheKey);
							}else if(WfUtils.isNotEmpty(value)){
								//缓存该值
								if(!WfCacheHelper.getBlockQueueValus(cacheKey).contains(value)) {
									// A value equal to one already queued is not added again, so
									// the writer does not write the same result twice.
									logger.debug(String.format("计算结果为%s", value));
									WfCacheHelper.setBlockedItem(cacheKey, value);
								}
							}
						}else{
							// Another writer holds the key, so this caller only queues its
							// non-empty value for that writer to flush.
							value = calculateValue(commandContext);
							if(WfUtils.isNotEmpty(value)) {
								if(!WfCacheHelper.getBlockQueueValus(cacheKey).contains(value)) {
									logger.debug(String.format("计算结果为%s", value));
									WfCacheHelper.setBlockedItem(cacheKey, value);
								}
							}
						}
						logger.debug(String.format("队列中已经存在计算结果%s", value));
					} catch (Exception ex) {
						//不抛异常，尝试直接重新计算并写库
						try {
							// The fallback skips the queue and writes a fresh value directly; a
							// second failure is only logged.
							insertToDB(calculateValue(commandContext), commandContext);
						}catch(Exception ee){
							logger.error(String.format("异常后重新计算缓存数据又出错 %s", WfUtils.getExceptionStacktrace(ee)));
						}
						logger.error(String.format("计算并发更新数据出错 %s", WfUtils.getExceptionStacktrace(ex)));
					}finally{
						// Only the writer clears the key, so a writer that fails still leaves the
						// key free for later callers.
						if(isUpdateInstance){
							WfCacheHelper.removeBlockQueue(cacheKey);
							WfCacheHelper.removeBlockState(cacheKey);
						}
					}
					return null;
				}
			});
		}catch(Exception e){
			logger.error( String.format("计算并发更新写库时出错 %s", WfUtils.getExceptionStacktrace(e)));
		}
	}

	/**
	 * Failure of the outer context still triggers the same compute-and-write path.
	 */
	@Override
	public void closeFailure(CommandContext commandContext) {
		insertOrCacheValue(commandContext);
	}

	/**
	 * closing and afterSessionsFlush do nothing; all work happens once the context has closed.
	 */
	@Override
	public void closing(CommandContext commandContext) {
		//do nothing
	}

	@Override
	public void afterSessionsFlush(CommandContext commandContext) {
		//do nothing
	}
}
