/*
 * Runs bill calculation for an execution that reaches a node over a sequence flow, and filters the
 * target bills that calculation yields. execute builds a context through the shared calculator
 * factory and first tries bill aggregation, which either blocks with a "blocking" result or
 * narrows the source pks. Only then does it run the factory calculation and attach matching child
 * executions to the result. Pending aggregated business keys persist between calls as a JSON set
 * in a process-instance variable named per flow. The filter methods turn a flow's configured
 * condition into a query on the target or source entity and keep only the matching pks.
 */
package kd.bos.workflow.engine.impl.bpm.calculator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.billconv.BillConvertConstant;
import kd.bos.workflow.engine.extitf.AggregateInfo;
import kd.bos.workflow.engine.extitf.AggregateResult;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.BillCalculatorFactory;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.TargetBillsFilterCondition;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFTargetBillFilterException;

public class BillCalculatorExecutor {
	/**
	 * Supplies the execution entity manager used to list the active business sub-executions of the
	 * process instance.
	 */
	private ProcessEngineConfigurationImpl processEngineConfiguration;
	/**
	 * Obtained once from BillCalculatorFactory.get(); it both builds the context and performs the
	 * calculation in execute.
	 */
	private BillCalculatorFactory bcFactory;
	protected Log logger = LogFactory.getLog(this.getClass().getName());

	public BillCalculatorExecutor(ProcessEngineConfigurationImpl processEngineConfiguration) {
		this.processEngineConfiguration = processEngineConfiguration;
		this.bcFactory = BillCalculatorFactory.get();
	}

	public BillCalculatorResult execute(ExecutionEntity execution, SequenceFlow incomgingFlow,
			Map<String, Object> extraVars) {
		BillCalculatorCtx ctx = this.bcFactory.buildContext(execution, incomgingFlow, extraVars);
		// Aggregation runs before calculation because it may replace the context's source pks with
		// the whole aggregated set.
		BillCalculatorResult result = aggregationBills(execution, incomgingFlow, ctx);
		//result为空，表示可以继续计算。否则返回聚合的结果。
		if (result == null) {
			result = this.bcFactory.execute(execution, ctx);	
			// Runs only when calculation actually happened, so a blocked aggregation never
			// collects executions.
			collectOriginalExecutions(execution, ctx, result);
		}
		return result;

	}

	/**
	 * @return 为空，表示可以继续计算。否则返回聚合的结果。
	 */
	private BillCalculatorResult aggregationBills(ExecutionEntity execution, SequenceFlow incomgingFlow,
			BillCalculatorCtx ctx) {

		// A null return means no aggregation applies. That happens when there is no flow, when the
		// conversion type never aggregates (see isAggregationCalculator), or when the flow has
		// aggregation switched off.
		if (incomgingFlow == null || !isAggregationCalculator(ctx) || !incomgingFlow.isEnableAggregation()) {
			return null;
		}

		// The name combines the aggregation constant with the flow id, so each incoming flow keeps
		// its own pending set; two aggregating flows into one process never share keys.
		String vname = String.format("%s.%s", VariableConstants.AGGREGATIONPKS, incomgingFlow.getId());
		Set<String> aggregationColls = new HashSet<>(4);
		String aggregationGroup = (String) execution.getProcessInstance().getVariable(vname);
		if (WfUtils.isNotEmpty(aggregationGroup)) {
			// Keys stored by earlier arrivals are restored, then the current business key is
			// added; being a set, a repeated arrival of the same bill adds nothing.
			aggregationColls = SerializationUtils.fromJsonString(aggregationGroup, Set.class);
		}
		aggregationColls.add(execution.getBusinessKey());

		String aggregationType = incomgingFlow.getAggregationType();
		if (SequenceFlow.AGGREGATIONTYPE_PLUGINAGGREGATE.equals(aggregationType)) {
			// Plugin mode cannot work without a plugin, so a blank setting stops the engine with
			// an aggregation error.
			if(WfUtils.isEmpty(incomgingFlow.getAggregationPlugin())) {
				throw new WFException(WFErrorCode.aggregationError(), ResManager.loadKDString("插件为空，请设置聚合插件。",
						"BillCalculatorExecutor_0", "bos-wf-engine", new Object[] {}));
			}
			
			// The plugin setting is JSON whose "value" field holds the plugin name passed to the
			// business service.
			JSONObject json = (JSONObject) JSONObject.parse(incomgingFlow.getAggregationPlugin());
			String plugin = json.getString("value");
			// The source entity's app id selects which app's workflow service receives the remote
			// call.
			MainEntityType dt = EntityMetadataCache.getDataEntityType(execution.getEntityNumber());
			String appId = dt.getAppId();
			AggregateInfo info = new AggregateInfo();
			info.putBills(execution.getEntityNumber(), aggregationColls);
			this.logger.debug(String.format("AggregateInfo[%s],execution[%s],aggregationColls[%s]", info, execution,WfUtils.listToString(aggregationColls,",")));
			
			// Calls invokeBizPlugin remotely, asking the named plugin to run aggregateBills with
			// this execution and the collected pks.
			AggregateResult ret = (AggregateResult) DispatchServiceHelper.invokeBOSServiceByAppId(appId,
					IWorkflowService.class.getSimpleName(), "invokeBizPlugin", new Object[] { plugin, "aggregateBills",
							new Object[] { execution, info } });
			this.logger.debug(String.format(
					"AggregateResult[%s]", ret));
			

			// When the plugin reports the aggregation is not finished, the enlarged set is saved
			// so later arrivals see it, and the flow blocks.
			if (!ret.isOver()) {
				BillCalculatorResult result = new BillCalculatorResult();
				result.setConversionType(ctx.getType());
				result.setState("blocking");
				execution.getProcessInstance().setVariable(vname, SerializationUtils.toJsonString(aggregationColls));
				return result;
			}
			// The bills the plugin released become the calculation's source pks and leave the
			// pending set. For example, pending {A,B,C} with released {A,B} gives source {A,B},
			// and the variable keeps {C} for a later round.
			ctx.setSrcPkIds(ret.getBillPks());
			aggregationColls.removeAll(ret.getBillPks());
			if (aggregationColls.isEmpty()) {
				execution.getProcessInstance().removeVariable(vname);
			} else {
				execution.getProcessInstance().setVariable(vname, SerializationUtils.toJsonString(aggregationColls));
			}
		} else if (SequenceFlow.AGGREGATIONTYPE_EXECUTIONAGGREGATE.equals(aggregationType)) {
			// Execution aggregation waits at the flow's target node until nothing upstream of it
			// is still running.
			String aggregationActivityId = incomgingFlow.getTargetRef();
			BpmnModel model = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(),
					execution.getProcessInstanceId());

			List<FlowElement> preNodes = BpmnModelUtil.getPreviousNodes(model, aggregationActivityId);
			Set<String> preNodeIds = new HashSet<>(preNodes.size());
			for (FlowElement ele : preNodes) {
				preNodeIds.add(ele.getId());
			}
			// The target node is removed so that only its predecessors count as "still upstream",
			// even if the model lists it as its own previous node.
			preNodeIds.remove(aggregationActivityId);
			this.logger.debug(WfUtils.listToString(preNodeIds, ","));
			
			List<ExecutionEntity> activeExecutions = this.processEngineConfiguration.getExecutionEntityManager()
					.findBizActivitySubExecutions(execution.getProcessInstanceId());

			// The flag starts true and turns false as soon as one checked execution shows the set
			// is not complete yet.
			boolean flag = true;
			for (ExecutionEntity e : activeExecutions) {
				String activityId = e.getActivityId();
				this.logger.debug(String.format(
						"AggregateInfo[%s-%s]", activityId, e.getBusinessKey()));
				// Bill executions themselves are skipped; only their child executions reveal where
				// each bill has got to.
				if (e.isBillExecution()) {
					continue;
				}
				// Executions at nodes unrelated to the target are ignored. One still at a
				// predecessor clears the flag because its bill has not arrived. One at the target
				// clears it if its key is not yet in the pending set.
				if (preNodeIds.contains(activityId) || aggregationActivityId.equals(activityId)) {
					flag = aggregationActivityId.equals(activityId);
					if (flag == false) {
						break;
					}
					flag = aggregationColls.contains(e.getBusinessKey());
					if (flag == false) {
						break;
					}
					if (e.getParent().isBillExecution() && aggregationActivityId.equals(activityId)) {
						aggregationColls.add(e.getBusinessKey());
					}
				}

			}
			// All bills have arrived: the whole set becomes the source pks, the variable is
			// cleared, and null lets calculation go on.
			if (flag) {
				ctx.setSrcPkIds(aggregationColls);
				execution.getProcessInstance().removeVariable(vname);
				return null;
			}
			
			// Otherwise the set is kept for the next arrival and this execution blocks.
			execution.getProcessInstance().setVariable(vname, SerializationUtils.toJsonString(aggregationColls));
			BillCalculatorResult result = new BillCalculatorResult();
			result.setConversionType(ctx.getType());
			result.setState("blocking");
			return result;
		}
		// Aggregation types other than plugin and execution aggregation do not aggregate.
		return null;
	}
	
	/**
	 * Adds to the result's original executions the active non-bill executions that meet three
	 * conditions. Their parent is a bill execution, their business key is among the context's
	 * source pks, and their current activity equals this execution's activity. Executions already
	 * listed, matched by id, are not added twice.
	 */
	private void collectOriginalExecutions(ExecutionEntity execution, BillCalculatorCtx ctx, BillCalculatorResult result) {
		
		Set<Long> originalIds = new HashSet<>();
		String currentActivityId = execution.getActivityId();
		List<ExecutionEntity> activeExecutions = this.processEngineConfiguration.getExecutionEntityManager()
				.findBizActivitySubExecutions(execution.getProcessInstanceId());
		if (result.getOriginalExecutions() != null) {
			for(ExecutionEntity e: result.getOriginalExecutions()) {
				originalIds.add(e.getId());
			}	
		}else {
			// A null list is replaced by an empty one, so the result always carries a list after
			// this call.
			result.setOriginalExecutions(new ArrayList<>());
		}		
		
	        for (ExecutionEntity e :activeExecutions) {
				//单据Execution不要
				if (e.isBillExecution()) {
					continue;
				}
				//已经获取过的不要
				if(originalIds.contains(e.getId())) {
					continue;
				}
				//父执行不是单据Execution的不要
				if(e.getParent() == null || !e.getParent().isBillExecution()) {
					continue;
				}
				
				//不在源单据pk中的不要
				if(ctx.getSrcPkIds()  == null ||  !ctx.getSrcPkIds().contains(e.getBusinessKey())) {
					continue;
				}
				
				// When the calling execution has no activity id, nothing is added.
				if (WfUtils.isNotEmpty(currentActivityId) &&currentActivityId.equals(e.getCurrentActivityId())) {
					result.getOriginalExecutions().add(e);
				} 
			}
        }

	/**
	 * The manual multi-source and original-bill types never aggregate. BOTP push aggregates only
	 * when its conversion info is present and in "auto" mode. Every other type may aggregate.
	 */
	protected boolean isAggregationCalculator(BillCalculatorCtx ctx) {
		String converType = ctx.getType();
		if (converType.equals("manualMountMultiSrcsBillCalculate") || converType.equals("originalBillCalculate"))
			return false;
		if ("botpBillCalculate".equals(converType)) {
			BillRelationshipModel convInfo = (BillRelationshipModel) ctx.getExtraVariable().get("conversionInfo");
			return ((convInfo != null) && ("auto".equals(convInfo.getConversionMode())));
		}
		return true;
	}
	
	/**
	 * 当前连线是否支持目标单过滤
	 */
	public boolean isSupportTargetBillsFilter(CommandContext commandContext, ExecutionEntity execution, SequenceFlow incomingFlow) {
		// Takes the relationship model from the given flow, or, without one, from the flow
		// recovered from the execution's history. No model at all means filtering is not
		// supported.
		BillRelationshipModel relationshipModel = null;
		String sequenceFlowId = "";
		if(incomingFlow != null) {
			relationshipModel = incomingFlow.getBillRelationshipModel();
			sequenceFlowId = incomingFlow.getId();
		}else if(execution != null){
			SequenceFlow sequenceFlow = this.tryGetIncomingFlowByExec(commandContext, execution);
			if(sequenceFlow != null) {
				relationshipModel = sequenceFlow.getBillRelationshipModel();
				sequenceFlowId = sequenceFlow.getId();
			}
		}

		if (relationshipModel != null) {
			// 下推，目标单只支持自动下推
			if (BillConvertConstant.RELATIONTYPE_BOTPTARGETBILLS.equals(relationshipModel.getRelationType())) {
				if(!"auto".equals(relationshipModel.getConversionMode())) {
					this.logger.debug(String.format("current incomingFlowId: [%s], relationType: [%s], conversionMode: [%s]. " +
							"Not currently supported target bills filter.", sequenceFlowId, "botpTargetBills", relationshipModel.getConversionMode()));
					return false;
				}
			}
			
			// Relation types other than BOTP target bills support filtering whatever their
			// conversion mode.
			this.logger.debug(String.format("current incomingFlowId: [%s], relationType: [%s], conversionMode: [%s]. " +
					"Support target bills filter.", sequenceFlowId, relationshipModel.getRelationType(), relationshipModel.getConversionMode()));
			return true;
		}

		return false;
	}
	
	/**
	 * Finds the sequence flow the execution came in by, through its current activity instance
	 * record; null when no execution is given.
	 */
	public SequenceFlow tryGetIncomingFlowByExec(CommandContext commandContext, ExecutionEntity execution) {
		if(execution != null) {
			HistoricActivityInstanceEntityManager hiActInstanceEntityManager = commandContext.getHistoricActivityInstanceEntityManager();
			HistoricActivityInstanceEntity incomingFlowActInst = hiActInstanceEntityManager.findById(execution.getCurrentActInstId());
			if (incomingFlowActInst != null && !"SequenceFlow".equals(incomingFlowActInst.getActivityType())) {
				//取到的不是连线的活动实例时，改取其来源元素的活动实例
				incomingFlowActInst = hiActInstanceEntityManager.findById(incomingFlowActInst.getSourceElementId());
			}

			//incomingFlowActInst就算是空也无所谓，因为解析出来的incomingFlow也是空，getBillRelationshipModel方法就不会执行
			String incomingFlowActId = incomingFlowActInst != null ? incomingFlowActInst.getActivityId() : "";

			// The activity id found in history is looked up in the execution's own process
			// definition and instance model.
			return (SequenceFlow) ProcessDefinitionUtil.getFlowElement(execution.getProcessDefinitionId(), execution.getProcessInstanceId(), incomingFlowActId);
		}
		return null;
	}
	
	/**
	 * 直接对结果BillCalculatorResult进行过滤
	 */
	public void doFilter(BillCalculatorResult result, SequenceFlow inFlow) {
		// 过滤条件
		List<Object> filterResult = getFilterResult(result, result.getTargetBills(), inFlow);
		// 更新结果
		if (filterResult != null) {
			// A non-null list, even an empty one, replaces the result's target set for the
			// filtered entity. Null leaves the result untouched.
			String targetEntityNumber = inFlow.getTargetBillsFilterCondition().getTargetEntityNumber();
			updateBillCalculatorResult(result, targetEntityNumber, filterResult);
		}
	}

	/**
	 * 不对结果BillCalculatorResult进行处理，单独过滤并更新传入的targetBills
	 */
	public void doFilter(BillCalculatorResult result, Map<String, Set<String>> targetBills, SequenceFlow incomingFlow) {
		// 过滤条件
		List<Object> filterResult = getFilterResult(result, targetBills, incomingFlow);

		// 更新结果
		if (WfUtils.isNotEmptyForCollection(filterResult)) {
			// Primary keys come back as objects (Long for long keys), so they are turned into
			// strings to match the map's values.
			Set<String> filterResultSet = filterResult.stream().map(String::valueOf).collect(Collectors.toSet());
			String targetEntityNumber = incomingFlow.getTargetBillsFilterCondition().getTargetEntityNumber();
			// Only a non-empty filter result replaces the entry, so with no matches the passed map
			// keeps its unfiltered pks.
			targetBills.put(targetEntityNumber, filterResultSet);
		}
	}

	/**
	 * boolean 含义： true-允许继续流转 ； false-不允许继续流转
	 * @param entityNumber 源实体编码
	 * @param businessKey 源pk
	 */
	public boolean doFilter(SequenceFlow incomingFlow, String entityNumber, String businessKey) {
		// Without a usable condition the bill always passes.
		FilterCondition filterCondition = getFilterCondition(incomingFlow);
		if (filterCondition != null) {
			String targetEntityNumber = incomingFlow.getTargetBillsFilterCondition().getTargetEntityNumber();
			if(!StringUtils.equals(targetEntityNumber, entityNumber)) {
				return true; //过滤条件实体编码不是刚结束的实体编码，直接放行
			}

			this.logger.debug(String.format("start filter target bills. incomingFlowId:[%s], entityNumber:[%s], businessKey:[%s]",
					incomingFlow.getId(), entityNumber, businessKey));

			// source bill 的查询过滤条件：按主键类型构造 id 过滤
			ISimpleProperty prop = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey();
			QFilter filter = null;
			// A long primary key needs the business key parsed to a long; a non-numeric key throws
			// NumberFormatException.
			if(prop instanceof LongProp) {
				filter = new QFilter("id", "=", Long.parseLong(businessKey));
			}else {
				filter = new QFilter("id", "=", businessKey);
			}

            // The configured condition is ANDed onto the id filter, so the query returns this bill
            // only if it satisfies the condition.
            FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), filterCondition);
            filterBuilder.buildFilter(false);
            filter.and(filterBuilder.getQFilter());

			// Only whether the single bill matches matters, so at most one pk is fetched; the
			// logged "before" count is this constant 1.
			int queryTopCount = 1;
			List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityNumber, new QFilter[]{filter}, null, queryTopCount);

			this.logger.debug(String.format("filter result: 过滤条件实体编码[%s]，过滤条件[%s]，过滤之前的数量[%s]，过滤后的数量[%s]",
					targetEntityNumber, filterBuilder.getFilterString().replaceAll("\\s+"," ").trim(),
					queryTopCount, pks.size()));

            // No matching row means the bill fails the condition and flow must not continue.
            if (WfUtils.isEmptyForCollection(pks)) {
            	return false;
			}
		}
		return true;
	}

	/**
	 * The target bills that pass the flow's filter, or null when the flow filters none: no
	 * condition, or no target bills of its entity.
	 */
	private List<Object> getFilterResult(BillCalculatorResult result, Map<String, Set<String>> targetBills, SequenceFlow incomingFlow) {
		List<Object> filterResult = null;
		if (WfUtils.isEmptyForMap(targetBills)) {
			this.logger.debug(String.format("target bills is empty. incomingFlowId:[%s], conversionType:[%s]",incomingFlow.getId(), result.getConversionType()));
		} else {
			this.logger.debug(String.format("start filter target bills. incomingFlowId:[%s], conversionType:[%s]",incomingFlow.getId(), result.getConversionType()));
			FilterCondition filterCondition = getFilterCondition(incomingFlow);
			if (filterCondition != null) {
				String targetEntityNumber = incomingFlow.getTargetBillsFilterCondition().getTargetEntityNumber();
				Set<String> targetBillPks = targetBills.get(targetEntityNumber);
				this.logger.debug(String.format("targetEntityNumber[%s], targetBillsQuantity[%s]", targetEntityNumber, targetBillPks == null ? 0 : targetBillPks.size()));
				// 空单不需要过滤
				if (WfUtils.isNotEmptyForCollection(targetBillPks)) {
	                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
	                
	                // target bill 的查询过滤条件：按主键类型构造 id 过滤
					ISimpleProperty prop = mainEntityType.getPrimaryKey();
					QFilter filter = null;
					if(prop instanceof LongProp) {
						// String pks are parsed to longs for long primary keys, so the "in" filter
						// compares values of the key's own type.
						List<Object> pks = targetBillPks.stream().map(Long::parseLong).collect(Collectors.toList());
						filter = new QFilter("id", "in", pks);
					}else {
						filter = new QFilter("id", "in", targetBillPks);
					}
	                
	                FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
	        		filterBuilder.buildFilter(false);
	        		filter.and(filterBuilder.getQFilter());
	        		
					// Integer.MAX_VALUE leaves the query unbounded, so every matching target pk is
					// returned.
					filterResult = QueryServiceHelper.queryPrimaryKeys(targetEntityNumber, new QFilter[]{filter}, null, Integer.MAX_VALUE);

					this.logger.debug(String.format("filter result: 单据计算类型[%s]，过滤条件实体编码[%s]，过滤条件[%s]，过滤之前的数量[%s]，过滤后的数量[%s]",
							result.getConversionType(), targetEntityNumber, filterBuilder.getFilterString().replaceAll("\\s+"," ").trim(),
							targetBillPks.size(), filterResult.size()));
					
					// 过滤后无目标单且没有配置允许生成空单策略，则引擎中断抛错
					if(WfUtils.isEmptyForCollection(filterResult) && BillCalculatorResult.isStopContinueNoTargetBills(result)) {
						// The exception carries the conversion type, entity, condition text and
						// before and after counts for its message.
						throw new WFTargetBillFilterException(WFErrorCode.targetBillFilterException(), new Object[] { result.getConversionType(), targetEntityNumber,
								filterBuilder.getFilterString().replaceAll("\\s+"," ").trim(), targetBillPks.size(), filterResult.size() });
					}
				}
			}
		}
		return filterResult;
	}

	/**
	 * Returns a condition only when filtering is enabled on the flow and both the entity number
	 * and the JSON are non-empty. The JSON must also parse and contain at least one filter row.
	 * Null otherwise, which every caller treats as "do not filter".
	 */
	private FilterCondition getFilterCondition(SequenceFlow sequenceFlow) {
		// 需连线开启目标单过滤且配置了过滤条件
		if (sequenceFlow != null && sequenceFlow.isEnableTargetBillsFilter() && sequenceFlow.getTargetBillsFilterCondition() != null) {
			TargetBillsFilterCondition targetBillsFilterCondition = sequenceFlow.getTargetBillsFilterCondition();
			// 数据合法性判断
			String targetEntityNumber = targetBillsFilterCondition.getTargetEntityNumber();
			String filterConditionJson = targetBillsFilterCondition.getFilterConditionJson();
			if (WfUtils.isNotEmpty(targetEntityNumber) && WfUtils.isNotEmpty(filterConditionJson)) {
				// 反序列化可能抛错，出错时视为没有过滤条件
				FilterCondition filterCondition = null;
				try {
					filterCondition = SerializationUtils.fromJsonString(filterConditionJson, FilterCondition.class);
				} catch (Exception e) {
					this.logger.error(String.format("目标单过滤条件序列化错误：%s", WfUtils.getExceptionStacktrace(e)));
					return null;
				}

				// 反序列化后再判断过滤行是否为空
                if (filterCondition != null && WfUtils.isNotEmptyForCollection(filterCondition.getFilterRow())) {
                        return filterCondition;
                    }
			}
		}
		return null;
	}

	/**
	 * Called only with a non-empty target set for the entity, because getFilterResult returns null
	 * otherwise. For example, targets {1,2,3} with pks [1,3] become {1,3}, and the operation entry
	 * for "2" is removed so no operation remains for a dropped bill.
	 */
	private void updateBillCalculatorResult(BillCalculatorResult result, String targetEntityNumber, List<Object> pks) {
		Set<String> filterResult = new HashSet<>(pks.size());
		Set<String> targetBillPks = result.getTargetBills().get(targetEntityNumber);
		Map<String, String> billsOperation = result.getTargetBillsOperation();
		// Queried pks are converted to strings so they compare with the string pks held in the
		// result.
		List<String> pkStr = pks.stream().map(String::valueOf).collect(Collectors.toList());
		for (String billPk : targetBillPks) {
			if (pkStr.contains(billPk)) {
				filterResult.add(billPk);
			} else {
				billsOperation.remove(billPk);
			}
		}
		result.getTargetBills().put(targetEntityNumber, filterResult);
	}
	
}
