/*
 * Computes and stores the localized names of the activities that process executions are currently
 * at, and offers a few other workflow-engine helpers. updateActivityName rebuilds the root
 * execution's combined activity id and name from its child executions. updateExecutionActivityName
 * sets the name of a single execution. Both read the CommandContext bound to the current thread
 * and write through its ExecutionEntityManager, so they must run inside an engine command. The
 * other methods truncate subjects, resolve add-sign names from process variables, and look up
 * process definitions either by bill or by key and version.
 */
package kd.bos.workflow.engine.impl.bpmn.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bec.engine.utils.StandardTips;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.LocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.AddressProcessCmd;
import kd.bos.workflow.engine.impl.cmd.task.AddSignConstant;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.util.concurrent.ConcurrentDataUpdateUtil;

public class BPMNUtil {
    protected static Log logger = LogFactory.getLog(BPMNUtil.class);
	
	/**
	 * Writes comma-joined ids and localized names of every current activity onto the root
	 * execution, then writes the current element's own localized name onto the given execution.
	 */
	public static void updateActivityName(ExecutionEntity executionEntity){	
		CommandContext commandContext = Context.getCommandContext();	
		ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();	
		Long rootProInstId = executionEntity.getProcessInstanceId();
		ExecutionEntity rootExecutionEntity = executionMgr.findById(rootProInstId);
		FlowElement currentElement = executionEntity.getCurrentFlowElement();		
		
		// An add-sign node skips the aggregation: the root and the current execution both get the
		// add-sign name, and the method returns.
		if (currentElement!=null && currentElement.isAddSign()) {
			ILocaleString addSignNodeName = getAddSignNodeName(executionEntity, currentElement);
			rootExecutionEntity.setActivityName(addSignNodeName);
			executionMgr.update(rootExecutionEntity);	
			executionEntity.setActivityName(addSignNodeName);
			executionMgr.update(executionEntity);		
			return;		
		}
		
		// Executions being withdrawn in this command take precedence; the stored children of the
		// root are queried only when there are none.
		List<ExecutionEntity> execEntityList = commandContext.getWithdrawExes();
		if(execEntityList == null || execEntityList.isEmpty()){
			execEntityList = executionMgr.findChildExecutionsByProcessInstanceId(rootProInstId);
		}
		
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(executionEntity.getProcessInstance().getProcessDefinitionId(),rootProInstId);		
		kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();		
		Map<String, String> idNameMap = new HashMap<>();
		Set<String> actIds = new HashSet<>();		
		for (ExecutionEntity exec : execEntityList) {
			// Only non-scope, non-deleted executions count. An inactive one counts only if it
			// waits at a join node whose in-set is enter-when-all-arrive.
			if ((!exec.isScope() && !exec.isDeleted())) {
                if (!exec.isActive()) {
                    FlowElement flowElement = process.getFlowElement(exec.getActivityId(), true);
                    if (!(flowElement instanceof FlowNode)) {
                        continue;
                    }
                    FlowNode flowNode = (FlowNode)flowElement;
                    if (flowNode.getJoin() == null || !flowNode.getJoin() || !FlowNode.INSET_ENTERWHENALLARRIVE.equals(flowNode.getInSet())) {
                        continue;
                    }
                }
                
				FlowElement currentFlowElement = executionEntity.getCurrentFlowElement();
				// For the given execution itself, the in-memory current element is used. Its name
				// is taken even when empty, unlike other executions, whose unnamed elements are
				// skipped below.
				if (currentFlowElement instanceof FlowNode && !(currentFlowElement instanceof BoundaryEvent) && executionEntity.getId().equals(exec.getId())
		        		&& !currentFlowElement.isAddSign()) {
		            actIds.add(executionEntity.getCurrentFlowElement().getId());
		            idNameMap.put(executionEntity.getCurrentFlowElement().getId(), executionEntity.getCurrentFlowElement().getName());
		            continue;
		        }
				
				FlowElement elem = process.getFlowElement(exec.getActivityId(), true);	
				// Boundary events are never listed. When the main process has no element for the
				// activity id, the execution's own current element is used instead.
				if(elem instanceof BoundaryEvent) continue;
				if(elem == null && exec.getCurrentFlowElement() != null) elem = exec.getCurrentFlowElement();
				if(elem != null && WfUtils.isNotEmpty(elem.getName())) {				
					String actId = elem.getId();								
					actIds.add(actId);						
					idNameMap.put(actId, elem.getName());	
				}
			}
		}	
		
		JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(rootProInstId);
		Map<String, String> idNameMapCopy=new HashMap<>();
		// If any collected activity has a boundary event, only the first such entry in map
		// iteration order is kept and it replaces all the others. For example, with A and B
		// collected and only A having a boundary event, the root shows just A.
		for(Map.Entry<String, String> entry : idNameMap.entrySet()) {
			String id = entry.getKey();
			if(WfUtils.isNotEmpty(process.getBoundaryEventId(id))) {
				idNameMapCopy.put(id, entry.getValue());
				break;
			}
		}
		if(!idNameMapCopy.isEmpty()) {
			idNameMap = idNameMapCopy;
			actIds = new HashSet<>();
			actIds.addAll(idNameMapCopy.keySet());			
		}		
		// Id and name lists are joined with a plain comma; the localized values below use
		// StandardTips.getComma() as the separator instead.
		String actName = WfUtils.listToString(new ArrayList<>(idNameMap.values()), ",");
		String actId = WfUtils.listToString(new ArrayList<>(actIds), ",");
		rootExecutionEntity.setActivityId(actId);
		ILocaleString activityName = new LocaleString(actName);
		// 多语种
		for (String key : multiLangDatas.keySet()) {
			String multiKey = null;
			StringBuilder ret = new StringBuilder();
			JSONObject datas = multiLangDatas.getJSONObject(key);
			if (datas == null) continue;
	        for (String id : actIds) {
	        	multiKey = BpmnModelUtil.getActivityNameMultiKey(id);
	            String val = datas.getString(multiKey);
	            ret.append(val != null ? val : idNameMap.get(id)).append(StandardTips.getComma());
	        }
	        if (ret.length() > 0) {
	        	activityName.put(key, ret.deleteCharAt(ret.length() - 1).toString());
	        }
		}
				
		rootExecutionEntity.setActivityName(activityName);	
		executionMgr.update(rootExecutionEntity);		
		// The execution is reloaded by id before its own name is set. The element captured on
		// entry is still used, and nothing is set when that element was null.
		executionEntity = executionMgr.findById(executionEntity.getId());		
		if(currentElement != null) {
			String activityNameKey = BpmnModelUtil.getActivityNameMultiKey(currentElement.getId());	
			executionEntity.setActivityName(BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, activityNameKey, currentElement.getName()));
		}
		executionMgr.update(executionEntity);	
	}

	/**
	 * Sets one execution's activity name from its current element, stores it, and hands it to
	 * ConcurrentDataUpdateUtil. The element must not be null, since its id is read
	 * unconditionally.
	 */
	public static void updateExecutionActivityName(ExecutionEntity executionEntity){
		CommandContext commandContext = Context.getCommandContext();
		ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
            // The element is read from the passed entity before that variable is replaced by the
            // stored copy.
            FlowElement currentElement = executionEntity.getCurrentFlowElement();
            executionEntity = executionMgr.findById(executionEntity.getId());

			String activityNameKey = BpmnModelUtil.getActivityNameMultiKey(currentElement.getId());
			JSONObject multiLangDatas = BpmnModelUtil.getMultiLangDatas(executionEntity.getProcessInstanceId());
			if(currentElement.isAddSign() && currentElement instanceof AuditTask) {	//加签节点,重设加签节点名称
				ILocaleString addSignNodeName = getAddSignNodeName(executionEntity, currentElement);
				executionEntity.setActivityName(addSignNodeName);
            }else if (currentElement.isDynamic()) {
                // For a dynamic element, the name comes from the instance's dynamic-resource
                // history. The multi-language lookup is used only when that yields no entries.
                List<HistoricDynamicResourceEntity> dnHiResEnt = commandContext.getHistoricDynamicResourceEntityManager().findByProcessInstanceId(executionEntity.getProcessInstanceId());
                ILocaleString name = handleDyElePtcName(dnHiResEnt, currentElement.getId());
                if (WfUtils.isEmptyForMap(name)) {
                    name = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, activityNameKey, currentElement.getName());
                }
                executionEntity.setActivityName(name);
            }

			else {
				ILocaleString cname = BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, activityNameKey, currentElement.getName());
				logger.debug(String.format("根据%s,%s获取到当前节点%s", activityNameKey, currentElement.getName(), cname));
				executionEntity.setActivityName(BpmnModelUtil.getMultiLangFieldValue(multiLangDatas, activityNameKey, currentElement.getName()));
            }
		executionMgr.update(executionEntity);	
            logger.debug(String.format("执行实例%s计算当前节点", executionEntity));
		ConcurrentDataUpdateUtil.updateActivityName(executionEntity, commandContext);
	}
	
	/**
	 * Reads the process-instance variable that maps element numbers to add-sign names. A
	 * LocaleString value is returned as is, and a plain map is copied for each supported language.
	 * With no variable, no entry, or another type, an empty LocaleString is returned.
	 */
	public static ILocaleString getAddSignNodeName(ExecutionEntity executionEntity, FlowElement currentElement){
		LocaleString flowElementName = new LocaleString();
		@SuppressWarnings("unchecked")
		Map<String, LocaleString> addSignNames = (Map<String, LocaleString>) executionEntity.getProcessInstance()
				.getVariable(AddSignConstant.ADDSIGNINFONODENAME);
		if(addSignNames != null) {
			Object localeString = addSignNames.get(currentElement.getNumber());
			if (localeString instanceof LocaleString) {
					flowElementName = (LocaleString) localeString;
			} else if (localeString instanceof Map) {
				Map<String, String> map = (Map<String, String>) localeString;
				for (Lang lang : WfUtils.getSupportLangs()) {
					String key = lang.name();
					flowElementName.put(key, map.get(key));
				}
			}
		}
		return flowElementName;
	}
	
	/**
	 * Truncates each language value to 1000 characters in place and returns the same object; null
	 * is returned unchanged.
	 */
	public static ILocaleString subStringSubject(ILocaleString subject){	

		if(subject == null)return subject;
		
		for (String key : subject.keySet()) {
			subject.setItem(key, getInterceptedString(subject.get(key), 1000));
		}		

		return subject;
	}

	/**
	 * A 1200-character string with maxLength 1000 comes back as its first 1000 characters; null or
	 * shorter strings are returned as given.
	 */
	public static String getInterceptedString(String str,int maxLength){
		if(str != null && str.length() > maxLength){
			str = str.substring(0, maxLength);
		}
		return str;
	}

	/**
	 * The assignee update is delegated to ConcurrentDataUpdateUtil with the thread's command
	 * context.
	 */
	public static void updateHitaskInstPresentAssignee(ExecutionEntity execution, Map<String, Object> param){
		CommandContext commandContext = Context.getCommandContext();
		ConcurrentDataUpdateUtil.updatePresentAssignee(execution, commandContext, param);
	}
	
	/**
	 * Prefers the definition of the bill's newest unfinished process instance, matched by business
	 * key and ordered by CREATEDATE descending. Otherwise it lets AddressProcessCmd pick one for
	 * the operation. Returns null when neither gives an id.
	 */
	public static ProcessDefinitionEntity findProcessDefinition(CommandContext commandContext, DynamicObject bill, String operation) {
		QFilter[] filters = new QFilter[]{
				new QFilter("businessKey", "=", String.valueOf(bill.getPkValue())),
				new QFilter("endTime", "is null", null)
		};
		Long procDefId = null;
		List<HistoricProcessInstanceEntity> procInsts = commandContext.getHistoricProcessInstanceEntityManager()
				.findByQueryFilters(filters, "processDefinitionId", "CREATEDATE DESC");
		if (!(procInsts.isEmpty())) {
			procDefId = procInsts.get(0).getProcessDefinitionId();
		} else {
			procDefId = new AddressProcessCmd(operation, bill).execute(commandContext);
		}
		if (WfUtils.isEmpty(procDefId))
			return null;
		return commandContext.getProcessDefinitionEntityManager().findById(procDefId);
	}
	
	/**
	 * Matches on key, and on version only when version is non-empty. Rows are ordered by id
	 * descending, so the highest id wins. Logs a warning and returns null on no match.
	 */
	public static ProcessDefinitionEntity findProcessDefinition(CommandContext commandContext, String processNumber, String version) {
		ProcessDefinitionEntityManager procDefManager = commandContext.getProcessDefinitionEntityManager();
		EntityQueryBuilder<ProcessDefinitionEntity> queryBuilder = procDefManager.createQueryBuilder();
		queryBuilder.addFilter("key", processNumber);
		if (WfUtils.isNotEmpty(version)) {
			queryBuilder.addFilter("version", version);
		}
		// 取最新的一个
		queryBuilder.orderBy(String.format("%s DESC", "id"));
		List<ProcessDefinitionEntity> procDefs = procDefManager.findByQueryBuilder(queryBuilder);
		if (procDefs != null && !procDefs.isEmpty()) {
			return procDefs.get(0);
		}
		logger.warn(String.format("Cann't found the ProcessDefinition! %s %s", processNumber, version));
		return null;
	}

	/**
	 * Keeps only dynamic resources whose locale value mentions EndNoneEvent or EndTerminateEvent.
	 * For each language entry of those resources, it parses the entry value as a BPMN model and
	 * takes the first main-process element with the given id. The results are collected as
	 * language key to element name; a later entry for the same key overwrites an earlier one, and
	 * no match gives an empty LocaleString.
	 */
	private static ILocaleString handleDyElePtcName(List<HistoricDynamicResourceEntity> dnHiResEnt, String currentElementId) {
		return dnHiResEnt.stream().filter(t -> Optional.ofNullable(t.getContent().getLocaleValue())
				.filter(val -> StringUtils.contains(val, "EndNoneEvent") || StringUtils.contains(val, "EndTerminateEvent")).isPresent())
				.flatMap(r -> r.getContent().entrySet().stream()
						.flatMap(t -> ProcessDefinitionUtil.getBpmnModel(t.getValue()).getMainProcess().getFlowElementList().stream()
								.filter(e -> Objects.equals(e.getId(), currentElementId)).limit(1)
								.map(e -> new AbstractMap.SimpleEntry<>(t.getKey(), e.getName()))))
				.collect(LocaleString::new, (m, e) -> {
					String s = m.put(e.getKey(), e.getValue());
				}, LocaleValue::putAll);
	}
}
