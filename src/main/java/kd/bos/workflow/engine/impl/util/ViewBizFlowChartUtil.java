/*
 * Supplies data for the business-flow chart view. initFloatLayerCellIds marks the elements of a
 * business-flow process that can show a floating summary layer. These are bill, user and
 * call-activity nodes that have a float-layer bill summary and whose entity number appears among
 * the process's historic activities. The two getCallProcInstIdByHiActInstId overloads find the
 * process instance that a historic activity leads to. They prefer the called sub-process recorded
 * on the activity, then one recorded on other activities of the same bill, then the activity's own
 * process instance.
 */
package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.util.CollectionUtils;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class ViewBizFlowChartUtil {

	private static Log log = LogFactory.getLog(ViewBizFlowChartUtil.class);

	public static void initFloatLayerCellIds(Map<String, Object> data, Long procInstId) {
		// Does nothing unless the instance id is non-empty and the process type is BizFlow; data
		// is also left unchanged when the main process has no flow elements.
		if(WfUtils.isNotEmpty(procInstId)
				&& ProcessType.BizFlow.name().equals(ViewFlowchartUtil.getWorkFlowType(procInstId))) {
			WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
			// The history is loaded once and reused for every element check below.
			List<HistoricActivityInstanceEntity> historicActivities = wfService.getHistoryService().getHistoricActivityByProcessInstanceId(procInstId);

			BpmnModel bpmnModel = wfService.getRepositoryService().getBpmnModel(null, procInstId);
			List<FlowElement> flowElementList = bpmnModel.getMainProcess().getFlowElementList();
			if (CollectionUtils.isNotEmpty(flowElementList)) {
				List<String> floatLayerCellIds = new ArrayList<>(flowElementList.size());
				for(FlowElement flowElement : flowElementList) {
					boolean showFloatLayer = isShowFloatLayer(flowElement, historicActivities);
					if(showFloatLayer) {
						floatLayerCellIds.add(flowElement.getId());
					}
				}
				// The ids follow main-process element order, and the list may be empty.
				data.put("floatLayerCellIds", floatLayerCellIds);
			}
		}
	}

	/**
	 * Matches on the type string, not the Java class; any other type, and any node without a
	 * float-layer summary, gives false.
	 */
	private static boolean isShowFloatLayer(FlowElement flowElement, List<HistoricActivityInstanceEntity> historicActivities) {
		String type = flowElement.getType();
		if("BillTask".equals(type)){
			BillTask billTask = (BillTask)flowElement;
			if (WfUtils.isEmpty(billTask.getFloatLayerBillSummary())) {
				return false;
			}
			return hasNodeActivity(billTask.getEntityNumber(), historicActivities);
		}else if("UserTask".equals(type)){
			UserTask userTask = (UserTask)flowElement;
			if (WfUtils.isEmpty(userTask.getFloatLayerBillSummary())) {
				return false;
			}
			return hasNodeActivity(userTask.getEntityNumber(), historicActivities);
		}else if("CallActivity".equals(type)){
			CallActivity callActivity = (CallActivity)flowElement;
			if (WfUtils.isEmpty(callActivity.getFloatLayerBillSummary())) {
				return false;
			}
			return hasNodeActivity(callActivity.getEntityNumber(), historicActivities);
		}
		return false;
	}

	/**
	 * True if any historic activity has exactly this entity number; an empty entity number or
	 * empty history gives false.
	 */
	private static boolean hasNodeActivity(String entityNumber, List<HistoricActivityInstanceEntity> historicActivities) {
		if (WfUtils.isNotEmpty(entityNumber) && CollectionUtils.isNotEmpty(historicActivities)) {
			for(HistoricActivityInstanceEntity historicActivitie : historicActivities) {
				if (entityNumber.equals(historicActivitie.getEntityNumber())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 根据历史活动实例ID获取被调用的子流程实例ID
	 */
	public static Long getCallProcInstIdByHiActInstId(String historicActivityInstanceId) {
		// Loads the wf_hiactinst record by id; when no record is found the method returns 0.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(historicActivityInstanceId, "wf_hiactinst");
		Long callProcInstanceId = 0l;
		if (dynamicObject != null) { // 正常查出
			// The default answer is the activity's own process instance, kept when no called
			// instance is found below.
			callProcInstanceId = dynamicObject.getLong("processInstanceId");
			if (WfUtils.isNotEmpty(Long.valueOf(dynamicObject.getLong("calledProcessInstanceId")))) {
				callProcInstanceId = dynamicObject.getLong("calledProcessInstanceId");
			} else {
				String entityNumber = dynamicObject.getString("entitynumber");
				String businessKey = dynamicObject.getString("businessKey");
				// Without both keys there is nothing to search by, so the activity's own process
				// instance is returned.
				if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
					log.debug(String.format("entityNumber or businessKey is empty! hisActInstId: %s, entityNumber: %s, businessKey: %s",
							historicActivityInstanceId, entityNumber, businessKey));
					return callProcInstanceId; // 数据不完整
				}
				WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
				List<HistoricActivityInstanceEntity> historicActivityInstanceEntities =
						wfService.getHistoryService().getHistoricActivityByBusinessKeyAndEntityNubmer(businessKey, entityNumber);
				// Takes the first activity of the same bill, in returned order, that records a
				// called instance. Example: called ids absent, 5001, 5002 yield 5001; if none has
				// one, the own process instance stays.
				if (CollectionUtil.isNotEmpty(historicActivityInstanceEntities)) {
					for (HistoricActivityInstanceEntity historicActivityInstanceEntity : historicActivityInstanceEntities) {
						if (WfUtils.isNotEmpty(historicActivityInstanceEntity.getCalledProcessInstanceId())) {
							callProcInstanceId = historicActivityInstanceEntity.getCalledProcessInstanceId();
							break;
						}
					}
				}
			}
		}
		return callProcInstanceId;
	}

	/**
	 * 根据流程实例ID和历史活动实例ID获取被调用的子流程实例ID
	 */
	public static Long getCallProcInstIdByHiActInstId(String procInstId, String historicActivityInstanceId) {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		Long callProcInstanceId = 0l;
		// Empty inputs return 0 before any lookup; otherwise both strings are parsed with
		// Long.valueOf, which throws NumberFormatException for non-numeric text.
		if (WfUtils.isEmpty(procInstId) || WfUtils.isEmpty(historicActivityInstanceId)) {
			return callProcInstanceId;
		}
		// Looks the activity up through the history service, scoped to the given process instance,
		// instead of loading wf_hiactinst directly.
		HistoricActivityInstanceEntity hiActInst = wfService.getHistoryService()
				.getHistoricActivityByProcessInstanceIdAndActivityInstId(Long.valueOf(procInstId), Long.valueOf(historicActivityInstanceId));
		if (hiActInst != null) { // 正常查出
			// Falls back to the passed process instance id when no called instance is found.
			callProcInstanceId = Long.valueOf(procInstId);
			if (WfUtils.isNotEmpty(hiActInst.getCalledProcessInstanceId())) {
				callProcInstanceId = hiActInst.getCalledProcessInstanceId();
			} else {
				String entityNumber = hiActInst.getEntityNumber();
				String businessKey = hiActInst.getBusinessKey();
				if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
					log.debug(String.format("entityNumber or businessKey is empty! hisActInstId: %s, entityNumber: %s, businessKey: %s",
							historicActivityInstanceId, entityNumber, businessKey));
					return callProcInstanceId; // 数据不完整
				}
				List<HistoricActivityInstanceEntity> historicActivityInstanceEntities =
						wfService.getHistoryService().getHistoricActivityByBusinessKeyAndEntityNubmer(businessKey, entityNumber);
				// Same search as the single-argument overload: the first activity of the same bill
				// that records a called instance wins.
				if (CollectionUtil.isNotEmpty(historicActivityInstanceEntities)) {
					for (HistoricActivityInstanceEntity historicActivityInstanceEntity : historicActivityInstanceEntities) {
						if (WfUtils.isNotEmpty(historicActivityInstanceEntity.getCalledProcessInstanceId())) {
							callProcInstanceId = historicActivityInstanceEntity.getCalledProcessInstanceId();
							break;
						}
					}
				}
			}
		}
		return callProcInstanceId;
	}
}
