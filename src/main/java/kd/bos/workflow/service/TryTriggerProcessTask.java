/*
 * Bridges business-object operations to the workflow engine and to the event-center job queue.
 * sendTriggerProcessMsg checks that an enabled process exists for the entity and operation, or
 * that free flow is requested, filters the variables by value length and a name whitelist, then
 * passes the objects to WorkflowService.tryTriggerProcess; triggerEvent does the same for event
 * subscriptions and saves an event log only when it fails. existProcess and existEvent consult a
 * cache first and fall back to database queries that refill it. sendEventMq and sendWfJob turn
 * maps of job id to comma-separated route strings into job entities and push them to the message
 * queue, logging rather than throwing any error.
 */
package kd.bos.workflow.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.persistence.job.EvtJobEntityImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.dynprocess.FreeFlowUtil;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.log.entity.EventLogEsEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogConstants;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.runtime.ExecuteJob;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TryTriggerProcessTask {
	
	private Log logger=LogFactory.getLog(getClass()); 
	
	
	/**
	 * Ignores all three arguments; the result depends only on WfConfigurationUtil.canRunWorkflow,
	 * with a warning logged when it is false.
	 */
	public boolean canSendWfMsg(String entityNumber,String operation, Map<String,String> variable) {
		
		 boolean canRun= WfConfigurationUtil.canRunWorkflow();
	    	
	    	// 未配置使用新工作流流程引擎启动中
	    	if(!canRun) {
	    		logger.warn("未配置使用下一代工作流或者流程引擎启动失败!");
	    		return false;
	    		
	    	}
	    	
	    	return true; 
	}

	/**
	 * 发送事件消息
	 * @param evtJobMsg
	 */
	public void sendEventMq(Map<Long,String> evtJobMsg){
		try {
			List<EvtJobEntity> jobs=new ArrayList<EvtJobEntity>();
			EvtJobEntity job;
			// Each value is split on commas: part 0 is the source, optional part 1 the sub-app
			// number, optional part 2 the process instance id. For example key 7 with "src,app,42"
			// gives a job with id and root id 7, source "src", app "app" and instance 42.
			if (evtJobMsg!=null) {
				for (Map.Entry<Long, String> entry : evtJobMsg.entrySet()) {
					String value=entry.getValue();
					if (WfUtils.isNotEmpty(value)) {
						String[] values=value.split(",");
						// A value made only of commas, such as ",,", splits to an empty array and
						// is skipped.
						if (values.length>0) {
							logger.debug(String.format("jobId:%s--routeKey:%s", entry.getKey(),value));
							job=new EvtJobEntityImpl();
							job.setId(entry.getKey());
							job.setRootJobId(entry.getKey());
							job.setSource(values[0]);
							job.setJobType("event");
							if (values.length>1) {
								job.setAppNumForSubApp(values[1]);
							}
							if(values.length>2){
								// A non-numeric third part throws here; the outer catch logs it
								// and no job from the map is sent.
								job.setProcessInstanceId(Long.valueOf(values[2]));
							}
							jobs.add(job);
						}
					}
				}
			}
			// A null map, or one whose values are all empty, logs an error and returns without
			// touching the queue.
			if (jobs.size()<1) {
				logger.error("event msg send no jobs") ;
				return;
			}
			EvtJobUtil.sendMqDirect(jobs);
		} catch (Exception e) {
			// Errors are logged, not rethrown, so callers never see a send failure.
			logger.error(String.format("bec msg send error. %s",WfUtils.getExceptionStacktrace(e)));
		}
	}
    
	/**
	 * 发起工作引擎作业
	 * @param wfJobs
	 */
    public void sendWfJob(Map<Long,String> wfJobs){
    	try {
    		List<JobEntity> jobs=new ArrayList<JobEntity>();
    		JobEntity job;
    		if (wfJobs!=null) {
    			
    			// When not running synchronously, jobs are built from the route strings alone;
    			// otherwise ids are grouped by source and the full jobs are loaded through a
    			// job-handle strategy before sending.
    			if(!WfUtils.isSyncRun())
    			{
        			for (Map.Entry<Long, String> entry : wfJobs.entrySet()) {
        				String value=entry.getValue();
        				if (WfUtils.isNotEmpty(value)) {
        					String[] values=value.split(",");
        					// Part 0 is the source, optional part 1 the handler type, optional
        					// part 2 the entity number; the sub-app number is always "simpleJob".
        					if (values.length>0) {
        						logger.debug(String.format("jobId:%s--routeKey:%s", entry.getKey(),value));
        						job=new JobEntityImpl();
        						job.setId(entry.getKey());
        						job.setSource(values[0]);
        						
        						if(values.length > 1) {
        							job.setJobHandlerType(values[1]);
        						}
        						
        						if(values.length>2){
        							job.setEntityNumber(values[2]);
        						}
        						
        						job.setAppNumForSubApp("simpleJob");
        						
        						jobs.add(job);
        					}else {
        						// Reached only for values made solely of commas.
        						logger.error(String.format("workflow msg send no job : %s",entry.getKey())) ;
        					}
        				}
        			}
    			}
    			else 
    			{
    				// Groups job ids by source, e.g. {1:"a,x", 2:"a", 3:"b"} becomes {"a":[1,2],
    				// "b":[3]}, so each source loads its jobs with one findJobs call.
    				Map<String, List<Long>> queryMap = new HashMap<>(1);
    				
    				if (wfJobs!=null) {
    					for (Map.Entry<Long, String> entry : wfJobs.entrySet()) 
    					{
    						String value=entry.getValue();
    						if (WfUtils.isNotEmpty(value)) {
    							
    							String[] values=value.split(",");
    							if (values.length>0 && WfUtils.isNotEmpty(values[0])) {
    								
    								List<Long> idList = queryMap.get(values[0]);
    								
    								if (idList == null) {
    									idList = new ArrayList<>();
    								}
    								
    								idList.add(entry.getKey());
    								
    								queryMap.put(values[0], idList);
    							}
    							
    						}
    						
    					}
    					
    					for (Map.Entry<String, List<Long>> entry : queryMap.entrySet()) {
    						logger.debug(String.format("jobIds:%s--routeKey:%s", entry.getValue(),entry.getKey()));
    						
    						// The strategy is resolved per source with an empty second argument
    						// and given the default engine's configuration before findJobs is
    						// called.
    						JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(entry.getKey(), "");
    							
    						strategy.setProcessEngineConfiguration(ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration());
    						List<ExecuteJob> result =strategy.findJobs(entry.getValue(), true);

    						if(result!=null && result.size()>0) 
    						{
	    						for(ExecuteJob res: result) {
	    							// Results are cast to JobEntity, so a strategy returning
	    							// another ExecuteJob type raises ClassCastException, which the
	    							// outer catch logs.
	    							jobs.add((JobEntity) res);
	    						}
    						}
    					}
    					
    				}
    				
    			}

    		}
    		// Finding nothing in either mode logs an error and skips sending.
    		if (jobs.size()<1) {
    			logger.error("workflow msg send no jobs") ;
    			return;
    		}
    		JobUtil.sendJobToMQ(jobs);
    	} catch (Exception e) {
    		logger.error(String.format("workflow msg send error. %s",WfUtils.getExceptionStacktrace(e)));
    	}
    }
    
    /**
     * Builds an event log from the entity and comma-joined primary keys, triggers subscription
     * jobs only when existEvent finds a matching enabled event, and saves the log only when
     * something threw. A null or empty objs array fails on objs[0] inside the try, so it is logged
     * instead of raised.
     */
    private void triggerEvent(DynamicObject[] objs, String operation, Map<String, String> variable) {
        boolean insertToDB = false;
        EventLogEntity eventLog = EventLogEsEntityImpl.create();
        try {
            String entityNumber = objs[0].getDataEntityType().getName();
            StringBuilder pks = new StringBuilder();
            for (DynamicObject o : objs) {
                // Each key is prefixed with a comma, so keys 1 and 2 give ",1,2", and substring(1)
                // below strips the leading comma to "1,2".
                pks.append(',').append(o.getPkValue());
            }
            // A length above 1 means at least one key was appended.
            if (pks.length() > 1) {
                eventLog.setEntitynumber(entityNumber);
                eventLog.setBusinesskey(pks.substring(1));
                eventLog.setScene(EventLogConstants.SCENE_JUDEHAVEEVENT);
            }
            if (existEvent(entityNumber, operation)) {
                WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
                wfService.triggerEventSubscribeJobs(objs, operation, (Map) variable);
            }
        } catch (Exception e) {
            insertToDB = true;
            // Every exception is swallowed except a KDBizException whose error code is
            // triggerEventMaxCountError, which reaches the caller; the log is still saved in
            // finally either way.
            if (e instanceof KDBizException && ((KDBizException) e).getErrorCode() != null
                    && "triggerEventMaxCountError".equalsIgnoreCase(((KDBizException) e).getErrorCode().getCode())) {
                throw (KDBizException) e;
            }
        } finally {
            if (insertToDB) {
                // Content is the log's own toString, filled in just before saving.
                eventLog.setContent(eventLog.toString());
                EvtLogUtils.saveEvtLog(eventLog);
            }
        }
    }

    /**
     * Public entry for event triggering; delegates directly to triggerEvent.
     */
    public void sendTriggerEventMsg(DynamicObject[] objs, String operation, Map<String, String> variable) {
        triggerEvent(objs, operation, variable);
    }
	/**
	 * 发送流转消息
	 * @param objs
	 * @param operation
	 * @param variable
	 */
	public void sendTriggerProcessMsg(DynamicObject[] objs, String operation, Map<String,String> variable) {
		// Null or empty input returns early, which also guards the objs[0] read below.
		if(objs==null || objs.length == 0) {
    		logger.debug(String.format("sendTriggerProcessMsg,bill is empty,operation[%s]",operation));
    		return;
    	}
		String entityNumber=objs[0].getDataEntityType().getName();
		StringBuilder sb = new StringBuilder();
        if (objs != null) {
            for (DynamicObject obj : objs) {
                sb.append(obj.getPkValue()).append(",");
            }
        }
        String logInfo = String.format("bill[%s],operation[%s],entityNumber[%s]", sb.toString(), operation, entityNumber);
		
		// 如来自工作流调用则不触发
		if(variable!=null && variable.size() > 0 && variable.get("WF")!=null) {
			logger.debug(String.format("From WF Invoke [%s]",logInfo));
			return;
		}
    	// Free flow bypasses the process-definition lookup; otherwise an enabled definition must
    	// exist for this entity and operation.
    	if(!FreeFlowUtil.isFreeFlow(variable) && !existProcess(entityNumber, operation)) {
    		logger.debug(String.format("Not exist process OR Not Free FLOW [%s]",logInfo));
    		return;
    	}


    	WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
    	try {
			// params stays null when no variables were passed, so tryTriggerProcess then gets
			// null, not an empty map, and no FROMOPERATION flag.
			Map<String, Object> params=null;
    		if(variable != null && variable.size()>0) {
                params=new HashMap<String, Object>(variable.size());
                // Values longer than the limit are dropped unless their name is whitelisted; with
                // the default limit of 10000, an 11000-character value under an unlisted key is
                // omitted, while the same value under "reason" is kept.
                int limit = getOperationVariableValueLenLimit();
                Set<String> whiteList = getVariableNameWhiteList();
                Iterator<Map.Entry<String,String>> iter = variable.entrySet().iterator();
                while(iter.hasNext()) {
                    Map.Entry<String,String> entry = iter.next();
                    String key =  entry.getKey();
                    String value = entry.getValue();
                    //不在白名单的变量取值长度限制
                    if(value != null && value.length() > limit && !whiteList.contains(key)) {
                        continue;
                    }
                    params.put(key, value);
                }
    			// Set after filtering, so the length check can't drop it, and it overrides any
    			// caller value under the same key.
    			params.put(VariableConstants.FROMOPERATION,Boolean.TRUE);

                //自由流
    			if(FreeFlowUtil.isFreeFlow(variable)) {
    				// Falls back to the free-flow template id when no procdefid is given; this id,
    				// the dynamic type and the entity number overwrite any filtered values under
    				// the same keys.
    				String procdefId = variable.get("procdefid");
					if(WfUtils.isEmpty(procdefId)){
						procdefId = VariableConstants.FREEFLOWTPL;
					}
					params.put("procdefid",procdefId);
    				params.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_FREEFLOW);
    				params.put("entityNumber", entityNumber);
    			}
    		}
    		wfService.tryTriggerProcess(objs, operation, params);
    	}catch(Exception e)
    	{
    		// Once the engine is initialized, a failure is rethrown as a KDException with the
    		// send-message error code; before that it is only logged as a warning and the
    		// operation goes on.
    		if(ProcessEngines.isInitialized())
    		{
    			throw new KDException(WFErrorCode.sendWorkflowMsgError(),e.getMessage());
    		}
    		else
    		{
    			logger.warn(String.format("未配置使用下一代工作流或者流程引擎启动失败，业务信息:[%s-%s],错误信息[%s]", objs,operation,e.getMessage()));
    		}
    		
    	}
    		
    	
    	
	}
	/**
	 * A cache hit returns at once, including a cached false; on a miss the enabled definitions for
	 * the entity and operation are queried and the id list, even when empty, is handed to the
	 * cache.
	 */
	public boolean existProcess(String entityNumber,String operation) {
		Boolean ret=WfCacheHelper.cacheableOfProcessDefByEntityAndOperation(entityNumber, operation);
		if (ret!=null) {
			return ret;
		}
		StringBuilder sb=new StringBuilder();
        sb.append("select a.fid from t_wf_procdef a ");
        sb.append("inner join t_wf_procdefinfo b on a.FID = b.FPROCDEFID ");
        // The enable literal is written into the SQL text, while the entity number and operation
        // go in as bind parameters.
        sb.append("where a.fenable = '").append("enable").append("' ");
        sb.append("and b.FENTITYNUMBER= ? and b.FOPERATION=? ");
        // 查询流程ID
        List<String> ids = DB.query(DBRoute.workflow, sb.toString(), new Object[] {entityNumber,operation},new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) {

				List<String> ids=new ArrayList<String>(5);
				try {
					while (rs.next()) {
						ids.add(rs.getString("fid"));
					}
					return ids;
				} catch (Exception e) {
					// Errors while reading rows surface as WFException.
					throw new WFException(e.getMessage(), e);
				}
			}
		});

        // A null or empty result means no process exists.
        boolean t=ids==null||ids.isEmpty()?false:true;
        WfCacheHelper.putProcessToCacheDefByEntityAndOperation(entityNumber, operation, ids);
        return t;
		
	}
	
	/**
	 *  查询实体与操作相关的已经启用的事件
	 * @param entityNumber
	 * @param operation
	 * @return
	 */
	public boolean existEvent(String entityNumber, String operation) {
		boolean ret = false;
		// The cache is keyed by entity alone and holds that entity's event numbers; the lookup
		// checks for "entity.operation", e.g. entity bill and operation save look for "bill.save".
		String[] cachedEvtNumbers = EvtCacheHelper.getCacheEvent(entityNumber);
		String eventNumber = String.format("%s.%s", entityNumber, operation);
		// A non-empty cached array answers directly, without a query.
		if (cachedEvtNumbers != null && cachedEvtNumbers.length != 0) {
			return Arrays.asList(cachedEvtNumbers).contains(eventNumber);
		}

		// Both the event and its subscription must have status '1'; matching is on the entity
		// only, so one query serves every operation of that entity.
		String sql = "SELECT a.FNUMBER eventNumber FROM t_evt_event a INNER JOIN t_evt_subscription b on b.FEVENT = a.fid WHERE a.FSTATUS = '1' AND b.FSTATUS = '1' AND a.fentity = ? ";
		List<String> evtNumbers = DB.query(DBRoute.workflow, sql, new Object[] { entityNumber }, new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) {
				List<String> evtNumbers = new ArrayList<>(5);
				try {
					while (rs.next()) {
						evtNumbers.add(rs.getString("eventNumber"));
					}
					return evtNumbers;
				} catch (Exception e) {
					throw new WFException(e.getMessage(), e);
				}
			}
		});
		ret = evtNumbers != null && evtNumbers.contains(eventNumber);
		// When no events exist, the placeholder "-1" is cached so the array is non-empty and later
		// calls skip the query; it can never match, because the searched number always contains a
		// dot.
		if (evtNumbers == null || evtNumbers.isEmpty()) {
			evtNumbers = new ArrayList<>(1);
			evtNumbers.add("-1");
		}
		EvtCacheHelper.addCacheEvent(entityNumber, evtNumbers.toArray(new String[0]));
		return ret;
	}

    /**
     * Reads the limit from the config center, accepting only one to nine digits: "5000" gives
     * 5000, while "-5" or "5k" keep 10000. Nine digits always fit in an int, so parseInt can't
     * overflow; if reading the config throws, the limit becomes Integer.MAX_VALUE, which turns off
     * the length filter.
     */
    private int getOperationVariableValueLenLimit(){
        int limit = 10000;
        try{
            String limitConfig = (String)WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.KEY_OPERATION_OPTIONVARIABLEVALUELEN_LIMIT);
            if(limitConfig != null && limitConfig.matches("^\\d{1,9}$")) {
                limit = Integer.parseInt(limitConfig);
            }
        }catch (Exception e){
            limit = Integer.MAX_VALUE;
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
        return  limit;
    }
    /**
     * Builds a new set on each call; names listed here keep their values whatever their length.
     */
    private Set<String> getVariableNameWhiteList(){
        Set<String> whiteList = new HashSet<>(30);
        whiteList.add(VariableConstants.LOWERDYNPARTICIPANT);
        whiteList.add(VariableConstants.FREEFLOWMODELSTR);
        whiteList.add(VariableConstants.NEXTNODEDEALPERSON);
        whiteList.add(VariableConstants.INITIATOR);
        whiteList.add(VariableConstants.OPERATION);
        whiteList.add(VariableConstants.AUDITTYPE);
        whiteList.add(VariableConstants.AUDITNAME);
        whiteList.add(VariableConstants.AUDITNUMBER);
        whiteList.add(VariableConstants.AUDITMESSAGE);
        whiteList.add(VariableConstants.DYNTYPE);
        whiteList.add(VariableConstants.DYNTYPENAME);
        whiteList.add(VariableConstants.NEXTNODEID);
        whiteList.add(VariableConstants.BATCHOPTYPE);
        whiteList.add("_entityNumber_");
        whiteList.add("signature");
        whiteList.add(VariableConstants.SKIPREASON);
        whiteList.add(VariableConstants.EXECUTIONTYPE);
        whiteList.add("reason");
        whiteList.add("jobAction");
        whiteList.add("biztraceno");
        whiteList.add("addressKey");
        whiteList.add("calledWay");
        whiteList.add("modeltypeforwf");
        //回调是否成功
        whiteList.add("wfassigncallbackflag");
        whiteList.add("callActivityProcDefKey");
        whiteList.add("procdefid");
        whiteList.add("_businessKey_");
        whiteList.add(VariableConstants.ADDRESS_NEWPROCDEFID);
        whiteList.add(VariableConstants.ADDRESS_NEWSCHEMEID);
        whiteList.add(VariableConstants.ADDRESS_BUSINESSKEY);
        return whiteList;
    }
}
