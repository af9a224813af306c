/*
 * Routes event jobs to message queues and handles their failures and suppression. sendMqDirect and
 * sendRetryMqDirect both go through sendMq. For each job, sendMq drops it if it is downgraded or
 * degraded, picks a sub-app name with getAppNum and a queue type with getQueueConfigVal, and maps
 * that type to a topic and a publisher. getQueueConfigVal, subscriptionIsSuspend and
 * isNotRetryByRule share a lazy pattern: read the EvtCacheHelper cache, and when it is empty,
 * rebuild it from the database and store it back. handleFailedJob records a failed job in its own
 * transaction and then announces the failure.
 */
package kd.bos.bec.engine.impl.jobexecutor;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.engine.EvtConfigurationUtil;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.cmd.job.MoveEvtJobToDeadLetterJobCmd;
import kd.bos.bec.engine.devops.rule.persistent.EventRuleConstants;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.devopos.WorkflowDevopsService;
import kd.bos.workflow.devopos.info.IndicatorInfo;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFEngineException;

/**
* @Description: 事件job发送消息队列工具类
*/
public class EvtJobUtil {

	private static Log log = LogFactory.getLog(EvtJobUtil.class);
	private static final String SLOW = "slow";
	private static final String URGENT = "urgent";
	
	/**
	 * Wraps the whole failure handling in one command, so commandContext gives access to the
	 * failed-job command factory and the event dispatcher.
	 */
	public static void handleFailedJob(ProcessEngineConfigurationImpl processEngineConfiguration,  ExecuteJob job, Throwable exception) {

        processEngineConfiguration.getCommandExecutor().execute(new Command<Void>() {
            @Override
            public Void execute(CommandContext commandContext) {


                WFEngineException engineException = ExceptionUtil.createContextException(exception, job);

                // The failed-job command runs with transactionRequiresNew, so its writes commit
                // separately from the surrounding command's transaction.
                CommandConfig commandConfig = processEngineConfiguration.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                Command<Object> cmd = commandContext.getFailedJobCommandFactory().getCommand(job, engineException);
                processEngineConfiguration.getCommandExecutor().execute(commandConfig, cmd);

                // The failure event is dispatched only after the failed-job command has run. A
                // dispatch error is logged and swallowed, so it cannot undo that record.
                if (commandContext.getEventDispatcher().isEnabled()) {
                    try {
                        commandContext.getEventDispatcher().dispatchEvent(ActivitiEventBuilder.createAsyncMessageEvent(
                        		ActivitiEventType.JOB_EXECUTION_FAILURE,
                        		job.getJobHandlerType(),
                        		job.getJobHandlerConfiguration(),
                        		job,
                                engineException));
                    } catch (Exception ignore) {
                        log.warn("Exception occurred while dispatching job failure event, ignoring.", ignore);
                    }
                }

                return null;
            }
        });
    }
	
	/**
	 * 远程MQ即时发送
	 */
	public static void sendMqDirect(List<? extends ExecuteJob> jobs) {
		sendMq(jobs, false);
	}
	
	/**
	 * 远程MQ发送-重试队列
	 */
	public static void sendRetryMqDirect(List<? extends ExecuteJob> jobs) {
		sendMq(jobs, true);
	}
	
	/**
	 * 按队列类型发送MQ
	 * @param jobs
	 * @param isRetry
	 */
	private static void sendMq(List<? extends ExecuteJob> jobs, boolean isRetry) {
		Map<String, MessagePublisher> publisherMap = new HashMap<>();
		try {
			// Above the stored-MQ threshold, the whole batch is skipped: no job is published and
			// no counter is incremented.
			if (!EvtCacheHelper.ifCanSendEventMqDirectly()) {
				log.info(String.format("事件中心存量MQ大于阈值[%s]不发送", EvtConfigurationUtil.getSendEvtMqThreshold()));
				return;
			}
			
			boolean ifEvtNeedSubApp = EvtConfigurationUtil.isEvtNeedSubApp();
			int suspendCount = 0;
			for (ExecuteJob job : jobs) {
				if (job == null) {
					continue;
				}
				if(EvtConfigurationUtil.ifNeedDownGrade(job.getProcessInstanceId())) {
					suspendCount++;
					continue;
				}
				if (suspendJobs(job)) {
					suspendCount++;
					continue;
				}
				// The handler configuration is cleared before publishing, so every published job
				// carries an empty configuration.
				job.setJobHandlerConfiguration("");
				// 获取当前是否需要送往分子应用队列
				String appNumForSubApp = getAppNum(((EvtJobEntity) job).getAppNumForSubApp(), ifEvtNeedSubApp);
				// 获取队列配置信息
				int type = QueueTypeEnum.ORDINARYSLOW.getCode();
				// Retry sends skip the lookup and keep ORDINARYSLOW (40), so they always map to
				// the retry topic with key "retrySendMq". The lookup is passed the job's process
				// instance id and execution id.
				if(!isRetry) {
					type = getQueueConfigVal(job.getProcessInstanceId(), job.getExecutionId(), appNumForSubApp);
				}
				// 再次判断type
				boolean toSubApp = ifEvtNeedSubApp && (type == QueueTypeEnum.SUBAPPURGENT.getCode() || type == QueueTypeEnum.SUBAPPSIMPLE.getCode()) && !"wf".equals(appNumForSubApp);
				
				// 设置topic
				String queueKey = "";
				// Topic choice by type: 30 gives the urgent topic, and so does 20 when toSubApp
				// holds. 40 or 50 gives the retry topic. Anything else, including 0, 10 and 20
				// without toSubApp, gives the plain job_queue.
				if(type == QueueTypeEnum.ORDINARYURGENT.getCode() || (type == QueueTypeEnum.SUBAPPURGENT.getCode() && toSubApp)) {
					queueKey = "kd.bos.bec.engine.job_queue_urgent";
				} else if(type == QueueTypeEnum.ORDINARYSLOW.getCode() || type == QueueTypeEnum.SUBSCRIPTIONSLOW.getCode()) {
					queueKey = "kd.bos.bec.engine.job_queue_retry";
				} else {
					queueKey = "kd.bos.bec.engine.job_queue";
				}
				
				// Publishers are cached per description, so ORDINARYSLOW and SUBSCRIPTIONSLOW
				// share one "retrySendMq" publisher, which fits because both use the retry topic.
				String key = QueueTypeEnum.getDescByCode(type);
				
				if(toSubApp) {
					if (publisherMap.get(key) == null) {
						// Sub-app jobs use a partition publisher keyed by app id. The app name is
						// prefixed to the stored queue name with "##".
						publisherMap.put(key, MQFactory.get().createPartitionPublisher("workflow", queueKey, PartitionStrategy.APP_ID));
					}
					((EvtJobEntity) job).setQueueName(appNumForSubApp + "##" + queueKey);
					publisherMap.get(key).publish(job, appNumForSubApp);
					log.info(String.format("%1$s-%2$s-%3$s-%4$s", key, queueKey, appNumForSubApp, job.getId()));
				} else {
					if (publisherMap.get(key) == null) {
						publisherMap.put(key, MQFactory.get().createSimplePublisher("workflow", queueKey));
					}
					((EvtJobEntity) job).setQueueName(queueKey);
					publisherMap.get(key).publish(job);
					log.info(String.format("%1$s-%2$s-%3$s", key, queueKey, job.getId()));
				}
			}
			// Skipped jobs are subtracted before the minute indicator and the daily sent counter
			// are incremented.
			int realSendCount = jobs.size() - suspendCount;
			if(realSendCount > 0) {
				collectSendingToMqJobs("becAsyncMessageMinutelySend", realSendCount);
				EvtCacheHelper.incSentEventMqDirectlyDayAmount(realSendCount);
			}
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		} finally {
			// Every publisher created for this batch is closed here, including when a publish
			// throws. The exception itself is only logged.
			for (Map.Entry<String, MessagePublisher> entry : publisherMap.entrySet()) {
				MessagePublisher publisher = entry.getValue();
				if (publisher != null) {
					publisher.close();
				}
			}
		}
	}

	/**
	 * 获取分子应用标识
	 * @param appNum
	 * @param ifEvtNeedSubApp
	 * @return
	 */
	private static String getAppNum(String appNum, boolean ifEvtNeedSubApp){
		// Returns the job's own app number only when sub-app routing is on, the number is not
		// blank and not a platform app, and it appears in the comma-separated system property
		// "registedAppIds". Otherwise it returns "wf".
		if(!ifEvtNeedSubApp){
			return "wf";
		}
		if(WfUtils.isEmpty(appNum)
			|| appNum.equalsIgnoreCase("bec")
			|| appNum.equalsIgnoreCase("wfs")
			|| appNum.equalsIgnoreCase("wftask")
			|| appNum.equalsIgnoreCase("bpm")){
			return "wf";
		}
		String registeredAppIds = System.getProperty("registedAppIds");
		if(StringUtils.isBlank(registeredAppIds)) {
			return "wf";
		}
		// Matching is exact and case-sensitive, with no trimming. With the property "a,b", the
		// value "b" is returned, while "B" or " b" gives "wf".
		List<String> registeredAppIdArray = Arrays.asList(registeredAppIds.split(","));
		if(registeredAppIdArray == null){
			return "wf";
		}
		return registeredAppIdArray.contains(appNum)  ? appNum : "wf";	
	}
	
	/**
	 * Returns true whenever the subscription is degraded, even if moving the job to dead letters
	 * fails. The caller therefore never publishes a degraded job.
	 */
	private static boolean suspendJobs(ExecuteJob job) {
		if(EvtConfigurationUtil.ifNeedDegrade(((EvtJobEntity) job).getSubscriptionId())) {
			try {
				String info = String.format(ResManager.loadKDString("Job[%s]发送时被降级处理，不消费。", "BizEventConsumer_10", "bos-wf-engine"), job.getId());
				log.info(String.format("Job[%s]发送时被降级处理，不消费。", job.getId()));
				// Type "handleSuspend" marks the dead-letter exception as coming from degradation
				// on send.
				WFEngineException e = new WFEngineException("", new Exception(info));
				e.setType("handleSuspend");
				// Needs a current command context on the thread. If it is absent, the resulting
				// exception is caught below and the job is still reported as suspended.
				ProcessEngineConfigurationImpl pf = Context.getCommandContext().getProcessEngineConfiguration();
				CommandConfig commandConfig = pf.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
				pf.getCommandExecutor().execute(commandConfig, new MoveEvtJobToDeadLetterJobCmd((EvtJobEntity) job, e));
				return true;
			} catch (Exception e) {
				log.error(WfUtils.getExceptionStacktrace(e));
				log.info(String.format("Job[%s]发送时被降级处理时失败。", job.getId()));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @param captureNumber 采集号
	 * @param size 发送的jobs数量
	 */
	private static void collectSendingToMqJobs(String captureNumber, int size) {
		if(size < 1){
			return ;
		}
		// The minute-resolution stamp puts all sends in the same minute into one indicator bucket.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
		String dimValue = format.format(WfUtils.now());
		IndicatorInfo indicatorInfo = new IndicatorInfo(captureNumber, dimValue, size, true);
		WorkflowDevopsService.create().exceutionDataCollection(indicatorInfo);
	}
	
	/**
	 * Resolves a queue type code from a cached map that holds subscription ids, event ids and app
	 * numbers. Any failure falls back to ORDINARY (0).
	 */
	@SuppressWarnings({ "unused", "deprecation" })
	public static int getQueueConfigVal(Long eventId, Long subscriptionId, String appNumForSubApp) {
		try {
			Map<String, String> evtQueue = EvtCacheHelper.getEvtQueue();
			// 无队列缓存信息
			if(evtQueue == null || evtQueue.isEmpty()) {
				if(evtQueue == null) {
					evtQueue = new HashMap<String, String>();
				}
				// Unrelieved abnormal subscriptions with the slow-queue or no-retry option are
				// mapped to SUBSCRIPTIONSLOW (50).
				try (DataSet ds = QueryServiceHelper.queryDataSet("GetSubscriptionQueueConfig", EventConstants.EVT_ABNORMALSUBS,
						"subscriptionid",
						new QFilter[] {
								new QFilter("relievedate", "is null", null),
								new QFilter("dealoption", "in", new String[]{EventRuleConstants.RULE_DEALOPTION_ISOLATESLOWQUEUE,EventRuleConstants.RULE_DEALOPTION_NORETRY}) }, null);) {
					while (ds != null && ds.hasNext()) {
						Row row = ds.next();
						if(WfUtils.isNotEmpty(row.getString("subscriptionid"))) {
							evtQueue.put(row.getString("subscriptionid"), String.valueOf(QueueTypeEnum.SUBSCRIPTIONSLOW.getCode()));
						}
					}
				}
				
				try(DataSet ds = QueryServiceHelper.queryDataSet("GetEventQueueConfig", "evt_queue_config",
						"id,type,appnum,entryentity,entryentity.event", null, null);) {
					while (ds != null && ds.hasNext()) {
						Row row = ds.next();
						String type = row.getString("type");
						String appnum = row.getString("appnum");
						if(WfUtils.isEmpty(type) || WfUtils.isEmpty(appnum)) {
							continue;
						}
						String evtId = row.getString("entryentity.event");
						// 初始化队列配置信息
						if(appnum.equalsIgnoreCase("wf")
								|| appnum.equalsIgnoreCase("bec")
								|| appnum.equalsIgnoreCase("wfs")
								|| appnum.equalsIgnoreCase("wftask")
								|| appnum.equalsIgnoreCase("bpm")) {
							// 无事件ID，无需判断
							if(!WfUtils.isEmpty(evtId) && !"0".equals(evtId)) {
								int queue = QueueTypeEnum.ORDINARY.getCode();
								// double判断
								if(evtQueue.containsKey(evtId)) {
									queue = Integer.parseInt(evtQueue.get(evtId));
								}
								if(SLOW.equals(type)) {
									evtQueue.put(evtId, String.valueOf(queue >= (QueueTypeEnum.ORDINARYSLOW.getCode()) ? queue
											: QueueTypeEnum.ORDINARYSLOW.getCode()));
								} else if(URGENT.equals(type)) {
									evtQueue.put(evtId, String.valueOf(queue >= (QueueTypeEnum.ORDINARYURGENT.getCode()) ? queue
											: QueueTypeEnum.ORDINARYURGENT.getCode()));
								}
							}
						} else {
							// Every other app gets SUBAPPSIMPLE (10) under its app number. An
							// urgent event of such an app is set to SUBAPPURGENT (20), which
							// overwrites any earlier value.
							if(!evtQueue.containsKey(appnum)) {
								evtQueue.put(appnum, String.valueOf(QueueTypeEnum.SUBAPPSIMPLE.getCode()));
							}
							if(URGENT.equals(type) && WfUtils.isNotEmpty(evtId) && !"0".equals(evtId)) {
								evtQueue.put(evtId, String.valueOf(QueueTypeEnum.SUBAPPURGENT.getCode()));
							}
						}
					}
				}
				
				// 依旧无配置
				if(evtQueue.size() < 1) {
					// One placeholder entry keeps the cached map non-empty, so later calls use the
					// cache instead of querying again.
					evtQueue.put("000", "1000");
				}
				EvtCacheHelper.putEvtQueue(evtQueue);
			}
			// A subscription entry takes priority and is returned as is, without the app
			// adjustment below.
			if(WfUtils.isNotEmpty(subscriptionId) && evtQueue.containsKey(String.valueOf(subscriptionId))) {
				return Integer.parseInt(evtQueue.get(String.valueOf(subscriptionId)));
			}
			int res = QueueTypeEnum.ORDINARY.getCode();
			if(evtQueue.containsKey(String.valueOf(eventId))) {
				res = Integer.parseInt(evtQueue.get(String.valueOf(eventId)));
			}
			// For "wf", codes below 30 (10 or 20) fall back to 0, and 30, 40 and 50 are kept. For
			// a sub-app whose app number is in the map, the code is raised to at least 10. For
			// example, 0 becomes 10 and 20 stays 20.
			if("wf".equalsIgnoreCase(appNumForSubApp)) {
				res = res < QueueTypeEnum.ORDINARYURGENT.getCode() ? QueueTypeEnum.ORDINARY.getCode() : res;
			} else if(evtQueue.containsKey(appNumForSubApp)) {
				res = Math.max(res, QueueTypeEnum.SUBAPPSIMPLE.getCode());
			}
			return res;
		} catch (Exception e) {
			log.info(String.format("there is error on getQueueConfigVal value,msg is [%s]", e.getMessage()));
			return QueueTypeEnum.ORDINARY.getCode();
		}
	}
	
	
	
	/**
	 * Returns true when the subscription id is in the cached suspend list. If the cache is empty,
	 * the list is reloaded from abnormal subscriptions with the suspend option.
	 */
	public static boolean subscriptionIsSuspend(CommandContext commandContext, Long subscriptionId) {
		if(WfUtils.isEmpty(subscriptionId)) {
			return false;
		}
		String[] suspendSubs = EvtCacheHelper.getSuspendSubs();
		if (ArrayUtils.isEmpty(suspendSubs)) {
			List<Long> suspendSubList = commandContext.getEvtAbnormalSubEntityManager()
					.findAbnormalSubsIdByDealOption(EventRuleConstants.RULE_DEALOPTION_SUSPENDSUB);
			if (WfUtils.isEmptyForCollection(suspendSubList)) {
				// With no suspended subscriptions, a single placeholder entry keeps the cached
				// array non-empty, so later calls skip the query.
				suspendSubs = new String[] { "000" };
			}else {
				// 暂停
				suspendSubs = new String[suspendSubList.size()];
				for (int i = 0; i < suspendSubList.size(); i++) {
					suspendSubs[i] = String.valueOf(suspendSubList.get(i));
				}
			}
			EvtCacheHelper.addSuspendSubs(suspendSubs);
		}
		for(String sub : suspendSubs) {
			if(sub.equals(String.valueOf(subscriptionId))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Works like subscriptionIsSuspend, but for subscriptions whose rule option is no-retry, with
	 * its own cache.
	 */
	public static boolean isNotRetryByRule(CommandContext commandContext, Long subscriptionId) {
		if(WfUtils.isEmpty(subscriptionId)) {
			return false;
		}
		String[] noRetrySubs = EvtCacheHelper.getNoRetrySubs();
		if (noRetrySubs == null || noRetrySubs.length == 0) {
			List<Long> noRetrySubList = commandContext.getEvtAbnormalSubEntityManager()
					.findAbnormalSubsIdByDealOption(EventRuleConstants.RULE_DEALOPTION_NORETRY);
			if (WfUtils.isEmptyForCollection(noRetrySubList)) {
				noRetrySubs = new String[] { "000" };
			}else {
				// 不重试
				noRetrySubs = new String[noRetrySubList.size()];
				for (int i = 0; i < noRetrySubList.size(); i++) {
					noRetrySubs[i] = String.valueOf(noRetrySubList.get(i));
				}
			}
			EvtCacheHelper.addNoRetrySubs(noRetrySubs);
		}
		// Ids are compared as decimal strings, so 123L matches the entry "123".
		for(String sub : noRetrySubs) {
			if(sub.equals(String.valueOf(subscriptionId))) {
				return true;
			}
		}
		return false;
	}
}
