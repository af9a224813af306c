package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecContext;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.SimpleUserInfo;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

import org.dom4j.Element;
import org.dom4j.Node;

public class ViewFlowchartUtil {

	private static Log log = LogFactory.getLog(ViewFlowchartUtil.class);

	private static WorkflowService service = ServiceFactory.getService(WorkflowService.class);

    public static final String GRAPHXML = "graph_xml";// 流程图xml结构

	public static final String FLOWTYPE = "flowType";// 工作流类型

	private static final String ISPRECOMPUTATOR = "isPreComputator";// 是否进行预计算的参数键的名称


	public static Map<String, Object> getFlowchartInitData(Long procInstId) {
		return getFlowchartInitData(procInstId, false, false);
	}
	/*
	 * 返回流程图初始化数据
	 */
	public static Map<String, Object> getFlowchartInitData(Long procInstId, Boolean isPreComputator, Boolean isImmediate) {

		List<HistoricActivityInstanceEntity> entities = service.getHistoryService()
				.getHistoricActivityByProcessInstanceId(procInstId);

		if (entities == null || entities.isEmpty()) {
			return null;
		}

		Long procDefId = entities.get(0).getProcessDefinitionId();
		BpmnModel model = service.getRepositoryService().getBpmnModel(procDefId, procInstId);

		List<SubProcess> subProcesses = model.getMainProcess().findFlowElementsOfType(SubProcess.class);
		GraphCodecContext context = new GraphCodecContext(model);
		getContextConfig(context);
		context.setProcInstId(procInstId);
		context.setCommentMap(getLatestActComment(procInstId));
		context.setHangupNodeIds(service.getRuntimeService().getProcessHangUpNodeIds(context.getProcInstId()));
		context.setManualHangUpNodeIds(service.getRuntimeService().getProcessManualHangUpNodeIds(context.getProcInstId()));

		return getInitData(context, procDefId, model, entities, subProcesses, isPreComputator, isImmediate);

	}

    /**
     * 此方法返回效果和方法“getFlowchartInitData(Long procInstId)”一致，但此方法是直接根据流程定义ID获取初始化元素
     *
     * @param procDefId 流程定义ID
     * @return Map<String, Object> 流程初始化的XML格式数据
     */
    public static Map<String, Object> getFlowchartInitDataByprocDefId(Long procDefId) {
        return getFlowchartInitDataByprocDefId(procDefId, null);
    }


    public static Map<String, Object> getFlowchartInitDataByprocDefId(Long procDefId, DynamicObject billObj) {
        Map<String, Object> result = new HashMap<String, Object>();

        RepositoryService repositoryService = service.getRepositoryService();

        if (repositoryService != null) {

            // 通过流程定义ID和单据内容，获取方案ID
            Long schemeId = repositoryService.getSchemeIdByProcDefIdAndDym(procDefId, billObj);
            // 获取BpmnModel对象
            BpmnModel model = repositoryService.getBpmnModel(procDefId, schemeId, null);

            GraphCodecContext context = new GraphCodecContext(model);

            if(billObj!= null){
                initContext(context, procDefId, schemeId, billObj);
            }

            getContextConfig(context);

            Node node = GraphCodecUtils.convertBpmnModelToNode(model, context);
            adjustFlowSequence(model, node, context.getPreEdgeIds());

            // 生成数据
            result.put(GRAPHXML, node.asXML());

            // The precomputation step writes any prediction failure into the tips entry.
            Object error = context.getOtherInfo("tips");
            if (error != null) {
                result.put("tips", error);
            }

        }

        return result;
    }

    private static void getContextConfig( GraphCodecContext context) {
        context.setViewFlowchart(true);
        Map<String, Object> config = new HashMap<>();
        config.put("gridEnabled", false);
        context.setConfig(config);
    }

    /**
	 * 组装流程图的初始化数据
	 */
	private static Map<String, Object> getInitData(GraphCodecContext context, Long procDefId, BpmnModel model,
			List<HistoricActivityInstanceEntity> entities, List<SubProcess> subProcesses, Boolean isPreComputator, Boolean isImeediate) {
		Map<String, Object> result = new HashMap<String, Object>();

		if (subProcesses != null && !subProcesses.isEmpty()) {
			SubProcess subProcess = initContextWithSubProcesses(context, procDefId, model, entities, subProcesses);
			if (subProcess != null) {
				context.setSubProcessId(subProcess.getId());
				result.put("autoSizeCellId", subProcess.getId());
			}
		} else {
			initContext(context, model, entities, isPreComputator, isImeediate);
		}

		Node node = GraphCodecUtils.convertBpmnModelToNode(model, context);
		// Traversed edges are moved first and predicted edges after them, so predicted edges stack
		// on top.
		adjustFlowSequence(model, node, context.getTraversedEdgeIds());
		adjustFlowSequence(model, node, context.getPreEdgeIds());
		// 生成数据
		result.put(GRAPHXML, node.asXML());
		// Only one current node is sent as the focus cell. HashSet order decides which one when
		// there are several.
		if (!context.getCurrentNodeIds().isEmpty()) {
			result.put("currentCellId", context.getCurrentNodeIds().iterator().next());
		}
		result.put("time", String.valueOf(WfUtils.now().getTime()));
		result.put(FLOWTYPE, getWorkFlowType(context.getProcInstId()));
		result.put("tips", context.getOtherInfo("tips"));
		return result;
	}

	/**
	 * 根据历史活动实例初始化流程图上下文
	 */
	private static void initContext(GraphCodecContext context, BpmnModel model,
			List<HistoricActivityInstanceEntity> entities, Boolean isPreComputator, Boolean isImmediate) {
		CommentEntity comment = null;
		Map<String, List<HistoricActivityInstanceEntity>> entityMap = new HashMap<String, List<HistoricActivityInstanceEntity>>();
		int endEventCount = 0;
		int finishEndEvent = 0;
		Map<String, HistoricActivityInstanceEntity> skipNodeActMap = new HashMap<String, HistoricActivityInstanceEntity>(16);
		Map<String, String> actExecTypeMap = new HashMap<String, String>(1);
		List<HistoricActivityInstanceEntity> actInsts = null;
		// 在显示流程图时，如果流程结束了，那么不管节点是否执行完毕， 都不显示当前节点
		HistoricProcessInstanceEntity procInst = (HistoricProcessInstanceEntity) service
				.getRepositoryService()
				.findEntityById(context.getProcInstId(), "wf_hiprocinst", "endTime");
		boolean isEnded = (procInst.getEndTime() != null);
		for (HistoricActivityInstanceEntity entity : entities) {
			String actType = entity.getActivityType();
			String actId = entity.getActivityId();
			actInsts = entityMap.get(actId);
			if (actInsts == null) {
				actInsts = new ArrayList<HistoricActivityInstanceEntity>();
				entityMap.put(actId, actInsts);
			}
			actInsts.add(entity);
			actExecTypeMap.put(actId, entity.getExecutionType());
			if ("SequenceFlow".equals(actType)) { // 处理连线
				context.getTraversedEdgeIds().add(actId);
			} else {
				// An open entry with no assignee is drawn as current. Open entries that do have an
				// assignee fall through to traversed.
				if (entity.getEndTime() == null && WfUtils.isEmpty(entity.getAssigneeId())) { // 处理当前节点
					context.getCurrentNodeIds().add(actId);
				} else { // 处理已途径节点
					context.getTraversedNodeIds().add(actId);
					gatherSkipNodes(model, entity, context.getCurrentNodeIds(), skipNodeActMap);
				}
			}

			// 统计结束节点数和已结束节点数
			if("EndNoneEvent".equals(actType) || "EndTerminateEvent".equals(actType)){
				endEventCount++;
				if(entity.getEndTime() != null){
					finishEndEvent++;
				}
			}

			comment = context.getCommentMap().get(actId);
			// 或者自动节点的审批意见所处理人为空时
			if (comment != null && entity.getEndTime() != null && WfUtils.isEmpty(comment.getAssignee())) {
				ILocaleString assignee = entity.getAssignee();
				if (assignee != null && !WfUtils.isEmpty(assignee.toString())) {
					comment.setAssignee(entity.getAssignee());
				}
			}
		}

		context.getSkipNodeIds().addAll(skipNodeActMap.keySet());

		// 撤销的节点不再显示为已途经，执行类型为空的节点取消跳过标记
		HistoricActivityInstanceEntity entity = null;
		List<HistoricActivityInstanceEntity> actEntities = null;
		// The last execution type recorded for each activity decides here. The first instance of a
		// cancelled activity stands for it. For a blank type, the latest instance decides whether
		// the skip mark is lifted.
		for (Map.Entry<String, String> entry : actExecTypeMap.entrySet()) {
			String actId = entry.getKey();
			String execType = entry.getValue();
			if ("cancel".equals(execType)) {
				actEntities = entityMap.get(actId);
				entity = actEntities.get(0);
				context.getTraversedNodeIds().remove(entity.getActivityId());
				context.getCanceledNodeIds().add(entity.getActivityId());
				//需要取消该节点的意见Map
				context.getCommentMap().remove(entity.getActivityId());
			} else if (execType != null && "".equals(execType.trim())) {
				actEntities = entityMap.get(actId);
				entity = actEntities.get(actEntities.size()-1);
				removeSkipNodeIds(context, entity, skipNodeActMap);
			}
		}

        // The boot node of a business flow is never drawn as skipped.
        if (BizFlowUtil.isBizFlow(model) && !entities.isEmpty()) {
            Long procInstId = entities.get(0).getProcessInstanceId();
            Map<String, Object> variables = service.getHistoryService()
                    .getHistoricVariableByExecution(procInstId, new String[] {VariableConstants.BOOTNODEID});
            String bootNodeId = (String) variables.get(VariableConstants.BOOTNODEID);
            if (WfUtils.isNotEmpty(bootNodeId)) {
                context.getSkipNodeIds().remove(bootNodeId);
            }
        }

        //设置预计算流程数据
        if(isPreComputator){
            Long p = context.getProcInstId();
            IPreComputorRecord precomputationProcess = getTaskService().fullViewFlowchar(p, isImmediate);

            initPrecomputationContext(context, precomputationProcess);
        }

        // 在显示流程图时，如果流程结束了，那么不管节点是否执行完毕，都不显示当前节点
        if (finishEndEvent > 0 && finishEndEvent == endEventCount && isEnded) {
            context.getCurrentNodeIds().clear();
        } else {
            context.setCurrentNodeUsersMap(getCurrentNodeUsersMap(context.getCurrentNodeIds(), entityMap));
            context.setCurrentNodeTaskMap(getCurrentNodeTaskMap(context.getCurrentNodeIds(), entityMap));
        }

	}

    private static void removeSkipNodeIds(GraphCodecContext context, HistoricActivityInstanceEntity entity,
                                          Map<String, HistoricActivityInstanceEntity> skipNodeActMap) {
        String actType = entity.getActivityType();
        if ("SequenceFlow".equals(actType)) {
            return;
        }

        // 协同任务只有在父任务与跳过时的父任务不同时才取消跳过标记
        if ("YunzhijiaTask".equals(actType)) {
            HistoricActivityInstanceEntity skippedAct = skipNodeActMap.get(entity.getActivityId());
            if (skippedAct == null) {
                return;
            }

            if (skippedAct.getParentTaskId() == null
                    || skippedAct.getParentTaskId().equals(entity.getParentTaskId())) {
                return;
            }
        }
        context.getSkipNodeIds().remove(entity.getActivityId());
    }

    private static void initContext(GraphCodecContext context, Long procDefId, Long schemaId, DynamicObject billObj) {
        IPreComputorRecord precomputationProcess = getTaskService().precomputationProcess(procDefId, schemaId,
                billObj);
        initPrecomputationContext(context, precomputationProcess);
    }

    /**
     * Items are handled in order. The first abnormal item, other than a participant error, sets
     * the tips text and stops processing of all later items.
     */
    private static void initPrecomputationContext(GraphCodecContext context, IPreComputorRecord record) {
        CommentEntity comment = null;
        List<IPreComputorRecordItem> data = record.getPcrData();
        for (IPreComputorRecordItem node : data) {
            Boolean isnormal = node.getIsNormal();
            String nodeId = node.getNodeId();
            String nodeType = node.getNodeType();
            String status = node.getStatus();
            String errType = node.getErrType();
            LocaleString assignee = new LocaleString();
            // 获取当前语言
            String lang = RequestContext.get().getLang().toString();
            log.debug("initPrecomputationContext:" + nodeId);
            // 是否有异常
            if (isnormal || "participantError".equals(errType)) {
                if (nodeType.contains("SequenceFlow")) {
                    context.getPreEdgeIds().add(nodeId);
                } else {
                    // A predicted node drops its earlier history marks before it gets its
                    // predicted status.
                    context.getTraversedNodeIds().remove(nodeId);
                    context.getSkipNodeIds().remove(nodeId);
                    context.getCanceledNodeIds().remove(nodeId);
                    comment = new CommentEntityImpl();
                    assignee.setItem(lang, null);
                    comment.setAssignee(assignee);

                    if ("skip".equals(status)) {
                        // 跳过节点
                        context.getSkipNodeIds().add(nodeId);
                    } else if ("byAuto".equals(status)) {
                        // 自动节点
                        context.getPreNodeIds().add(nodeId);
                        // "自动审批 预估的参与人：参与人姓名"，多语言信息需要特殊处理
                        StringBuilder assBuilder = new StringBuilder();

                        ILocaleString ass = WfUtils.getPromptWordLocaleString("自动审批", "ViewFlowchartUtil_6", "bos-wf-engine");
                        if (ass != null) {
                            assBuilder.append(ass.get(lang));
                            assBuilder.append(" ");
                        }

                        String assigneeName = WfMultiLangUtils
                                .getValueFromLocalString(node.getAssigneeName(), lang);
                        if (WfUtils.isNotEmpty(assigneeName)) {
                            ILocaleString assName = WfUtils.getPromptWordLocaleString("预估的参与人:", "ViewFlowchartUtil_4", "bos-wf-engine");
                            // This checks ass, not assName, so the assignee text is appended only
                            // when the first prompt was found.
                            if (ass != null) {
                                assBuilder.append(assName.get(lang));
                                assBuilder.append(assigneeName);
                            }
                        } else {
                            ILocaleString assName = WfUtils.getPromptWordLocaleString("未计算到预估的参与人。", "ViewFlowchartUtil_5", "bos-wf-engine");
                            if (ass != null) {
                                assBuilder.append(assName.get(lang));
                            }
                        }
                        assignee.setItem(lang, assBuilder.toString());
                        comment.setAssignee(assignee);
                    } else if ("autonode".equals(status)) {
                        context.getPreNodeIds().add(nodeId);
                    } else {
                        context.getPreNodeIds().add(nodeId);
                        String assigneeName = WfMultiLangUtils.getValueFromLocalString(node.getAssigneeName(),
                                lang);
                        if (WfUtils.isNotEmpty(assigneeName)) {
                            ILocaleString ass = WfUtils.getPromptWordLocaleString("预估的参与人:", "ViewFlowchartUtil_4", "bos-wf-engine");
                            if (ass != null) {
                                assignee.setItem(lang, ass.get(lang) + assigneeName);
                            }
                            comment.setAssignee(assignee);
                        } else {
                            ILocaleString ass = WfUtils.getPromptWordLocaleString("未计算到预估的参与人。", "ViewFlowchartUtil_5", "bos-wf-engine");
                            if (ass != null) {
                                assignee.setItem(lang, ass.get(lang));
                            }
                            comment.setAssignee(assignee);
                        }
                    }
                    context.getCommentMap().put(nodeId, comment);
                }
            } else {
                context.setOtherInfos("tips", String
                        .format(ResManager.loadKDString("节点%1$s预测失败：%2$s", "ViewFlowchartUtil_7", "bos-wf-engine",
                                new Object[] {}), node.getNodeName(), node.getErrMsg()));
                // 提示消息中增加总体状态
                if (Integer.valueOf(1).equals(node.getLevel())) {
                    context.setOtherInfos("tips", String.format(
                            ResManager.loadKDString("流程预测结束：%1$s。", "ViewFlowchartUtil_8",
                                    "bos-wf-engine", new Object[] {}),
                            node.getErrMsg()));
                }
                log.debug(String.format("在计算%1$s时出现异常%2$s", node.getNodeName(), node.getExceptionMsg()));
                break;
            }
        }
    }

    /**
	 * 初始化包含子流程的流程图上下文，返回当前所处的子流程
	 */
	private static SubProcess initContextWithSubProcesses(GraphCodecContext context, Long procDefId, BpmnModel model,
			List<HistoricActivityInstanceEntity> entities, List<SubProcess> subProcesses) {
		int length = entities.size();
		HistoricActivityInstanceEntity entity = null;
		String actType = null;
		String actId = null;
		CommentEntity comment = null;
		String frozenNodeId = null;
		FlowNode frozenNode = null;
		String lastNodeExecType = null;
		Date lastNodeEndTime = null;
		Long subProcDefId = null;
		SubProcess subProcess = null;
		String thawNodeId = null;
		List<FlowNode> nodes = new ArrayList<FlowNode>();
		Set<String> currentNodeIds = context.getCurrentNodeIds();
		List<HistoricActivityInstanceEntity> actInsts = null;
		Map<String, List<HistoricActivityInstanceEntity>> entityMap =
				new HashMap<String, List<HistoricActivityInstanceEntity>>();
		Map<String, HistoricActivityInstanceEntity> skipNodeActMap =
				new HashMap<String, HistoricActivityInstanceEntity>(16);
		// Stops one entry short of the end, so the last history entry is never put into the maps
		// or the node sets. Each pass first records the previous entry's execution type and end
		// time; these drive the thaw decision when a sub-process is entered.
		for (int i = 0; i < (length - 1); i++) {
			if (entity != null) {
				lastNodeExecType = entity.getExecutionType();
				lastNodeEndTime = entity.getEndTime();
			}
			entity = entities.get(i);
			if (null == entity) {
				continue;
			}
			// 如果进入了子流程
			if (subProcDefId == null && !procDefId.equals(entity.getProcessDefinitionId())) {
				frozenNodeId = actId;
				nodes.add(frozenNode = (FlowNode) model.getFlowElement(frozenNodeId));
				if (lastNodeEndTime == null && WfUtils.isEmpty(lastNodeExecType)) {
					thawNodeId = actId;
				}
				subProcDefId = entity.getProcessDefinitionId();
				// nodes is filled in pairs (source, target): frozen node then sub-process here,
				// and sub-process then frozen node when the flow leaves it.
				// addDynamicSequenceFlows relies on this even-sized pairing.
				nodes.add(subProcess = getSubProcess(subProcesses, subProcDefId));
			}
			actType = entity.getActivityType();
			actId = entity.getActivityId();// 包含连线的id
			actInsts = entityMap.get(actId);
			if (actInsts == null) {
				actInsts = new ArrayList<HistoricActivityInstanceEntity>();
				entityMap.put(actId, actInsts);
			}
			actInsts.add(entity);
			// 如果子流程已经跳出，则恢复主流程
			if (subProcDefId != null && subProcess != null
					&& (!subProcDefId.equals(entity.getProcessDefinitionId()))) {
				context.getTraversedNodeIds().add(subProcess.getId());
				nodes.add(subProcess);
				// 其父节点加入
				nodes.add(frozenNode);
				subProcDefId = null;
				subProcess = null;

			}
			if ("SequenceFlow".equals(actType)) { // 处理连线
				context.getTraversedEdgeIds().add(actId);
			} else {
				// Unlike the flat case, any open non-edge entry counts as current here, whether or
				// not it has an assignee.
				if (entity.getEndTime() == null) { // 处理当前节点
					currentNodeIds.add(actId);
				} else { // 处理已途径节点
					context.getTraversedNodeIds().add(actId);
					gatherSkipNodes(model, entity, currentNodeIds, skipNodeActMap);
				}
			}
			comment = context.getCommentMap().get(actId);
			if (comment != null && entity.getEndTime() != null) {
				ILocaleString assignee = entity.getAssignee();
				if (WfUtils.isEmpty(comment.getAssignee()) && assignee != null
						&& !WfUtils.isEmpty(assignee.toString())) {
					comment.setAssignee(assignee);
				}
			}
		}

		context.getSkipNodeIds().addAll(skipNodeActMap.keySet());

		// 判断流程是否已结束
		if (isProcessTerminale(context.getCurrentNodeIds(), entityMap)) {

			context.getTraversedNodeIds().addAll(context.getCurrentNodeIds());
			context.getCurrentNodeIds().clear();
		} 
		// A frozen node that was still open takes the place of whatever is marked current. The
		// sub-process is marked traversed and cleared, so null is returned and no autoSizeCellId
		// is set.
		if (thawNodeId != null) {
			if(!currentNodeIds.isEmpty()){
				context.getTraversedNodeIds().addAll(currentNodeIds);
			}
			currentNodeIds.clear();
			currentNodeIds.add(thawNodeId);
			if(null != subProcess){
			  context.getTraversedNodeIds().add(subProcess.getId());
			}
			subProcess = null;
			subProcDefId = null;
		}
		// Work on a clone so the cached model gets no synthetic edges or copied sub-process
		// elements.
		if (!nodes.isEmpty()) {
			model = model.clone();
			addDynamicSequenceFlows(model, nodes);
			addSubProcessNodes(model, nodes, context.getProcInstId());
		}
		context.setCurrentNodeUsersMap(getCurrentNodeUsersMap(context.getCurrentNodeIds(), entityMap));
		return subProcess;

	}

	/**
	 * 检测流程是否结束
	 * 
	 * @param currentNodeIds
	 * @param entityMap
	 */
	private static boolean isProcessTerminale(Set<String> currentNodeIds,
			Map<String, List<HistoricActivityInstanceEntity>> entityMap) {
		// Each current id must have an entityMap entry, otherwise the inner loop fails on null.
		List<HistoricActivityInstanceEntity> entities = null;
		for (String nodeId : currentNodeIds) {
			entities = entityMap.get(nodeId);
			for (HistoricActivityInstanceEntity entity : entities) {
				if (!"EndNoneEvent".equals(entity.getActivityType())
						&& !"EndTerminateEvent".equals(entity.getActivityType())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 获取当前节点对应的任务ID
	 */
	private static Map<String, Long> getCurrentNodeTaskMap(Set<String> currentNodeIds,
			Map<String, List<HistoricActivityInstanceEntity>> entityMap) {
		Map<String, Long> map = new HashMap<String, Long>();
		if (currentNodeIds == null || currentNodeIds.isEmpty()) {
			return map;
		}
		List<HistoricActivityInstanceEntity> entities = null;
		for (String nodeId : currentNodeIds) {
			entities = entityMap.get(nodeId);
			for (HistoricActivityInstanceEntity entity : entities) {
				// A collaboration sub-task maps to its parent task id, so the node links to the
				// parent task.
				map.put(entity.getActivityId(),
						WfUtils.isNotEmpty(entity.getParentTaskId()) ? entity.getParentTaskId() : entity.getTaskId());
			}
		}
		return map;
	}

	/**
	 * 获取当前节点的人员列表
	 */
	private static Map<String, List<SimpleUserInfo>> getCurrentNodeUsersMap(Set<String> currentNodeIds,
			Map<String, List<HistoricActivityInstanceEntity>> entityMap) {
		Map<String, List<SimpleUserInfo>> map = new HashMap<String, List<SimpleUserInfo>>();
		if (currentNodeIds == null || currentNodeIds.isEmpty()) {
			return map;
		}
		Map<Long, String> relation = new HashMap<Long, String>();
		StringBuilder taskIds = new StringBuilder();
		List<HistoricActivityInstanceEntity> entities = null;
		for (String nodeId : currentNodeIds) {
			entities = entityMap.get(nodeId);
			for (HistoricActivityInstanceEntity entity : entities) {
				// Task ids come from the history entities, which are numeric, and are joined into
				// the IN list. An empty set never reaches here.
				relation.put(entity.getTaskId(), entity.getActivityId());
				taskIds.append(entity.getTaskId()).append(",");
			}
		}

		// Drops the trailing comma, e.g. "11,12," becomes "11,12".
		if (taskIds.length() > 1) {
			taskIds.deleteCharAt(taskIds.length() - 1);
		}

		kd.bos.workflow.bpmn.model.Process process = null;
		// The model is taken from the last node's entities; all current nodes are assumed to share
		// its instance and definition.
		if (entities != null && !entities.isEmpty()) {
			Long processInstanceId = entities.get(0).getProcessInstanceId();
			Long processDefinitionId = entities.get(0).getProcessDefinitionId();
			BpmnModel bpmnModel = service.getRepositoryService().getBpmnModel(processDefinitionId, processInstanceId);
			process = bpmnModel.getMainProcess();
		}
		String lang = RequestContext.get().getLang().toString();
		// 不同语言下获取待办任务的参与人以及委托人SQL
		String userNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "p", "pl",
            "fusername", "name", "username");
		String userNameFormatSql = WfMultiLangUtils.getGeneralLangSQL(
            "wf_participant", "p", "pl", "fusernameformatter", "usernameformatter", "usernameformatter");
		String trustNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant",
            "p", "pl", "ftrustname", "trustname", "trustname");
		String trusteeNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL(
            "wf_participant", "p", "pl",
            "ftrustnameformat", "trustnameformat", "trustnameformat");
		StringBuilder sql = new StringBuilder();
        sql.append("select p.fid,fuserid,fprocdefid,ftaskid,").append(userNameSQL).append(",")
            .append(userNameFormatSql).append(",").append(trustNameSQL).append(",")
            .append(trusteeNameFormatSQL);
        sql.append(
            " from t_wf_participant p left join t_wf_participant_l pl on p.fid = pl.fid and pl.flocaleid = ? ");
		// Only participant rows not created by delegation (fdelegateId = 0) are read, ordered by
		// id so the user order is stable.
		sql.append(String.format(" where ftype = ? and ftaskid in (%s) and p.fdelegateId = 0  order by fid asc",
				taskIds));
		Object[] params = null;
		params = new Object[] {lang, "participant"};
		boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		try (DataSet ds = DB.queryDataSet("wf.engine.viewflowchart.getCurrentNodeUsers", DBRoute.workflow, sql.toString(), params)) {
			Iterator<Row> iter = ds.iterator();
			List<SimpleUserInfo> userInfos = null;
			while (iter.hasNext()) {
				Row row = iter.next();
				Long userId = row.getLong("fuserid");
				Long taskId = row.getLong("ftaskid");
				String actId = relation.get(taskId);
				userInfos = map.get(actId);
				if (userInfos == null) {
					userInfos = new ArrayList<SimpleUserInfo>();
					map.put(actId, userInfos);
				}
				String displayInfo = null;
				if (process != null) {
					// This cast requires every current node with participant rows to be a UserTask
					// in the main process.
					UserTask userTask = (UserTask) process.getFlowElement(actId);
					ParticipatantModel participantModel = userTask.getParticipant();
					if (participantModel != null) {
						displayInfo = participantModel.getDisplayInfo();
					}
				}
				String userName = null;
				String userNameFormatter = (String) row.get("usernameformatter");
				userName = ParticipantHelper.getUserName(row.getString("name"), userNameFormatter);
				// Without the display setting or a display-info on the node, the plain name is
				// used instead of the formatted one. The same rule applies to the trust name
				// below.
				if (!isDisplaySetting && WfUtils.isEmpty(displayInfo)) {
					userName = row.getString("name");
				}
				String trustName = null;
				String trustNameFormat = row.getString("trustnameformat");
				trustName = ParticipantHelper.getUserName(row.getString("trustname"), trustNameFormat);
				if (!isDisplaySetting && WfUtils.isEmpty(displayInfo)) {
					trustName = row.getString("trustname");
				}
				if (!WfUtils.isEmpty(trustName)) {
					userName = TaskDelegateUtil.getDelegateAssigneeName(userName, trustName,
                        "entrust");
				}
				userInfos.add(new SimpleUserInfo(userId, userName));
			}
		}
		return map;
	}

	/**
	 * 获取最新的审批历史意见
	 * 
	 * @param procInstId
	 */
	private static Map<String, CommentEntity> getLatestActComment(Long procInstId) {
		List<CommentEntity> comments = service.getRepositoryService().getParticipantSettingCommentsByProcInstId(procInstId,
            "activityId,taskId,resultName,decisionType,assignee,userId,usernameformatter,ownerid,assignorname",
            "id asc");
		// Matches activity ids that end in YunzhijiaTask followed by digits, with at least one
		// word character before it.
		String yzjTaskNumber = String.format("\\w+%s\\d+$", "YunzhijiaTask");
		Map<String, CommentEntity> summaryComment = new HashMap<String, CommentEntity>(16);
		Map<String, CommentEntity> latestActComment = new HashMap<String, CommentEntity>(comments.size());
		String activityId = null;
		// Comments come in ascending id order, so a later comment for the same activity replaces
		// an earlier one and the newest is kept.
		for (CommentEntity comment : comments) {
			activityId = comment.getActivityId();
			latestActComment.put(activityId, comment);
			// 欲采集协同任务总结意见
			if (WfUtils.isEmpty(comment.getUserId()) && activityId.matches(yzjTaskNumber)) {
				summaryComment.put(activityId, comment);
			}
		}

		// 无论如何决策意见都要打印协同任务总结意见
		if (!summaryComment.isEmpty()) {
			for (Map.Entry<String, CommentEntity> entry : summaryComment.entrySet()) {
				latestActComment.put(entry.getKey(), entry.getValue());
			}
		}

		return latestActComment;

	}

	/**
	 * 收集已跳过的节点
	 */
	private static void gatherSkipNodes(BpmnModel model, HistoricActivityInstanceEntity entity, Set<String> currentNodeIds,
			Map<String, HistoricActivityInstanceEntity> skipNodeActMap) {
		String actId = entity.getActivityId();
		// 如果该节点处于当前节点，则不作为跳过节点
		if (currentNodeIds.contains(actId)) {
			return;
		}
		// The first user tasks are never marked skipped through skip or jump; only the
		// business-flow rule below can mark them.
		boolean isFirstUserTask = false;
		List<UserTask> firstUserTasks = BpmnModelUtil.getFirstUserTasks(model.getMainProcess());
		for (UserTask firstUserTask : firstUserTasks) {
			if (actId.equals(firstUserTask.getId())) {
				isFirstUserTask = true;
				break;
			}
		}
		if (("skip".equals(entity.getExecutionType()) || "jump".equals(entity.getExecutionType()))
				&& !isFirstUserTask) {
			skipNodeActMap.put(actId, entity);
		}
		gatherBizFlowSkipNodes(model, entity, skipNodeActMap, actId, isFirstUserTask);
	}

	/**
	 * 找到业务流第一个节点的本次流程实例最开始可以跳转到的节点
	 */
	private static void gatherBizFlowSkipNodes(BpmnModel model, HistoricActivityInstanceEntity entity,
                                               Map<String, HistoricActivityInstanceEntity> skipNodeActMap,
                                               String actId, boolean isFirstUserTask) {
		if (isFirstUserTask && BizFlowUtil.isBizFlow(model)) {
			Map<String, Object> variables = service.getHistoryService().getHistoricVariableByExecution(
					entity.getProcessInstanceId(), new String[] {VariableConstants.BOOTNODEPREVNODEIDS});
			if (variables == null || variables.isEmpty()) {
				return;
			}
			String prevNodeIds = (String) variables.get(VariableConstants.BOOTNODEPREVNODEIDS);
			// This is a substring test on the stored id list, so an id contained inside a longer
			// id also matches.
			if (prevNodeIds != null && prevNodeIds.contains(actId)) {
				skipNodeActMap.put(actId, entity);
			}
		}
	}

	/**
	 * 调整流程图的节点顺序，把指定的连线移到最后
	 * 
	 * @param node
	 * @param edgeIds
	 */
	private static Node adjustFlowSequence(BpmnModel model, Node node, Set<String> edgeIds) {
		// Moving an edge to the end of the root places it last in the XML, so it renders above
		// other cells. The order of edgeIds sets the final stacking.
		Node element = null;
		Element root =
				(Element) node.getDocument().getRootElement().selectSingleNode("/mxGraphModel/root");
		String id = null;
		try {
			for (String edgeId : edgeIds) {
				id = edgeId;
				element = root.selectSingleNode("mxCell[@id='" + edgeId + "']");
				root.remove(element);
				root.add(element);
			}
		} catch (Exception e) {
			FlowElement flowElement = model.getFlowElement(id);
			String tip = null;
			if (flowElement instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow) flowElement;
				tip = String
						.format(ResManager.loadKDString("找不到从“%1$s”节点到“%2$s”节点的连线“%3$s”。", "ViewFlowchartUtil_1",
								"bos-wf-engine",
								new Object[] {}), flow.getSourceFlowElement().getName(),
								flow.getTargetFlowElement().getName(), id);
			} else {
				tip = String.format(ResManager.loadKDString("未找到ID为“%s”的连线。", "ViewFlowchartUtil_2", "bos-wf-engine",
						new Object[] {}), id);
			}
			log.warn(String.format("Error node XML: %s ", node.asXML()));
			throw new KDBizException(tip);
		}
		return node;
	}

	/**
	 * 创建并添加一条虚拟的顺序流
	 */
	private static SequenceFlow addDynamicSequenceFlow(BpmnModel model, FlowNode source,
			FlowNode target) {
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("is_dynamic_node", true);
		SequenceFlow flow = (SequenceFlow) GraphCodecUtils.getDefaultElement(SequenceFlow.class, model,
				config);
		flow.setDynamic(true);
		flow.setSourceRef(source.getId());
		flow.setSourceFlowElement(source);
		flow.setTargetRef(target.getId());
		flow.setTargetFlowElement(target);
		source.getOutgoingFlows().add(flow);
		target.getIncomingFlows().add(flow);
		model.getMainProcess().addFlowElement(flow);
		return flow;
	}

	/**
	 * 添加指定的元素列表中的两两节点添加一条顺序流
	 */
	private static void addDynamicSequenceFlows(BpmnModel model, List<FlowNode> nodes) {
		// Expects an even-sized list made of (source, target) pairs; an odd size fails on the last
		// get.
		for (int i = 0; i < nodes.size(); i += 2) {
			addDynamicSequenceFlow(model, nodes.get(i), nodes.get(i + 1));
		}
	}

	/**
	 * 添加子流程元素
	 */
	private static void addSubProcessNodes(BpmnModel model, List<FlowNode> nodes, Long procInstId) {
		SubProcess subProcess = null;
		Set<String> ids = new HashSet<String>();
		for (FlowNode node : nodes) {
			if (node instanceof SubProcess) {
				// A sub-process entered several times appears more than once in nodes. Its
				// elements are copied only once.
				if (ids.contains((subProcess = (SubProcess) node).getId())) {
					continue;
				}
				ids.add(subProcess.getId());
				addSubProcessElements(model, subProcess, procInstId);
			}
		}
	}

	/**
	 * 从子流程列表中找到指定流程定义ID对应的子流程
	 */
	private static SubProcess getSubProcess(List<SubProcess> subProcesses, Long subProcDefId) {
		for (SubProcess process : subProcesses) {
			if (("" + subProcDefId).equals(process.getSubProcessId())) {
				return process;
			}
		}

		return null;
	}

	/**
	 * 添加子流程的元素
	 */
	private static void addSubProcessElements(BpmnModel model, SubProcess subProcess, Long procInstId) {
		// The sub-process id stores the definition id as a decimal string, the reverse of
		// getSubProcess's "" + id match.
		Long subProcDefId = Long.parseLong(subProcess.getSubProcessId());
		BpmnModel subModel =
				service.getRepositoryService().getBpmnModel(subProcDefId, procInstId).clone();
		StartEvent start =
				subModel.getMainProcess().findFlowElementsOfType(StartEvent.class).get(0);
		GraphicInfo graphic = model.getGraphicInfo(subProcess.getId());
		Map<String, GraphicInfo> locationMap = subModel.getLocationMap();
		Double maxWidth = null;
		// The widest shape in the sub-model sets a shared center line. Each node gets x = 10 +
		// (max - own width) / 2.
		for (Map.Entry<String, GraphicInfo> entry : locationMap.entrySet()) {
			String key = entry.getKey();
			graphic = locationMap.get(key);
			if (maxWidth == null || (maxWidth < graphic.getWidth())) {
				maxWidth = graphic.getWidth();
			}
		}
		// Example: with the start event at y=150 and startSize 40, the offset is 100, so that
		// event lands at y=50 inside the container.
		double shiftingY =
				subModel.getGraphicInfo(start.getId()).getY() - 10
						- Double.parseDouble(GraphCodecUtils.getStyleValue(subProcess.getStyle(), "startSize", "40"));
		kd.bos.workflow.bpmn.model.Process process = subModel.getMainProcess();
		process.setResourceId(subProcess.getId());
		for (FlowElement element : subModel.getMainProcess().getFlowElementList()) {
			model.getMainProcess().addFlowElement(element);
			model.getMainProcess().addFlowElementToMap(element);
			if (element instanceof SequenceFlow) {
				model.addFlowGraphicInfoList(element.getId(), subModel.getFlowLocationMap().get(element.getId()));
			} else if (element instanceof FlowNode) {
				graphic = subModel.getLocationMap().get(element.getId());
				graphic.setX(10 + (maxWidth - graphic.getWidth()) / 2);
				graphic.setY(graphic.getY() - shiftingY);
				model.addGraphicInfo(element.getId(), graphic);
			}
			element.setParentContainer(process);
		}
	}

	/**
	 * 打开流程图
	 */
	public static void showFlowchart(IFormView view, FormShowParameter parameter) {
		showFlowchart(view, parameter, null);
	}

	/**
	 * 按指定的打开方式打开流程图
	 */
	public static void showFlowchart(IFormView view, FormShowParameter parameter, OpenStyle style) {
		// procInstId 与 viewflowchartform上的定义保持一致
		String procInstId = (String) parameter.getCustomParam("procInstId");
		String procDefId = (String) parameter.getCustomParam("procDefId");
		if (WfUtils.isEmpty(procInstId) && WfUtils.isEmpty(procDefId)) {
			view.showTipNotification(ResManager.loadKDString("单据的流程实例ID为空且单据提交寻址未找到流程，无法查看流程图。",
                "ViewFlowchartUtil_9", "bos-wf-engine", new Object[] {}));
			return;
		}

		boolean isFromMobile =
				parameter.getCustomParam("isFromMobile") == null ? Boolean.FALSE.booleanValue() : (Boolean) parameter
						.getCustomParam("isFromMobile");
		if (isFromMobile) {
			viewFlowChartOnMobile(view, procInstId);
			return;
		}

		String processType = (String) parameter.getCustomParam("processType");
		// The process type is looked up only when the caller did not pass one; that is why the
		// query is limited to 1 row.
		if (WfUtils.isNotEmpty(procInstId) && WfUtils.isEmpty(processType)) {
			QFilter qFilter = new QFilter("id", "=", Long.valueOf(Long.parseLong(procInstId)));
			DynamicObjectCollection cl = QueryServiceHelper.query("wf_hiprocinst",
            "processType,processdefinitionid", new QFilter[]{qFilter}, "createdate asc", 1);
			if (WfUtils.isNotEmptyForCollection(cl)) {
				processType = cl.get(0).getString("processType");
			}
		}
		if (ModelType.NoCodeFlow.name().equals(processType)) {
			// 低代码查看流程图
			parameter.setFormId("wf_nocode_viewflowchart");
		} else {
			parameter.setFormId("bpm_viewflowchart");
		}
		showOperatePageForWorkflow(view, parameter, style);
	}

	/**
	 * 弹出流程图界面分不同弹出方式
	 * 
	 * @param view
	 * @param parameter
	 * @param style
	 */
	public static void showOperatePageForWorkflow(IFormView view, FormShowParameter parameter, OpenStyle style) {
		// 如果指定了弹出形式，则弹出指定的形式
		if (style != null && ShowType.InContainer.equals(style.getShowType())) { // 如果指定了弹出容器
			parameter.setOpenStyle(style);
			view.showForm(parameter);
		} else {
			// 如果父页面为非模态，则打开新的非模态窗口。
			if (ShowType.NonModal.equals(view.getFormShowParameter().getOpenStyle().getShowType())) {
				if (style != null) {
					parameter.setOpenStyle(style);
				} else {
					parameter.getOpenStyle().setShowType(ShowType.NonModal);
				}
				view.showForm(parameter);
			} else {
				if (style != null) {
					parameter.setOpenStyle(style);
				} else {
					parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				}
				view.showForm(parameter);
			}
		}
	}

	/**
	 * 从父容器中找到合适的标签标签容器
	 * 
	 * @param view
	 */
	public static IFormView getTabControlView(IFormView view) {
		if (view == null) {
			return null;
		}
		int count = 0;
		IFormView appView = null;
		IFormView parentView = view;
		IFormView mainView = view.getMainView();
		SessionManager sessionManager = SessionManager.getCurrent();
		if (mainView != null) {
			appView = sessionManager.getViewNoPlugin(view.getFormShowParameter().getAppId() + mainView.getPageId());
		} else {
			log.debug("mainView is null!");
		}

		// Walks up the parent pages until the main console or a new-window page, capped at 10
		// steps.
		while ((parentView = sessionManager.getViewNoPlugin(parentView.getFormShowParameter()
						.getParentPageId())) != null) {

			if ("pc_main_console".equals(parentView.getFormShowParameter().getFormId())) {
				break;
			}
			// 防止陷入无限循环
			if (++count > 10) {
				return null;
			}
			Control control = parentView.getControl("_submaintab_");
			if (control != null) {
				// 没有appView或者appView就是该页面时，返回该标签容器
				if (appView == null || appView.getPageId().equals(parentView.getPageId())) {
					return parentView;
				}
			}

			// 父页面以新窗口打开时，不再往上获取
			OpenStyle openStyle = parentView.getFormShowParameter().getOpenStyle();
			if (openStyle != null && ShowType.NewWindow == openStyle.getShowType()) {
				log.debug(String.format("parentView '%s' opened with NewWindow.", parentView.getFormShowParameter()
								.getFormId()));
				break;
			}
		}

		// 尝试源头
		if (appView != null && appView.getControl("_submaintab_") != null) {
			return appView;
		}
		log.debug("appView is null or no targetkey!");
		return null;
	}

	/**
	 * 获取 HistoryService 通过wfService获取
	 */
	protected HistoryService getHistoryService() {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getHistoryService();
	}

	/**
	 * 获取 TaskService 通过wfService获取
	 */
	protected static TaskService getTaskService() {
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		return wfService.getTaskService();
	}
	
	public static void viewFlowChartOnMobile(IFormView view, String procInstId){
		viewFlowChartOnMobile(view, procInstId, false);
	}
	
	public static void viewFlowChartOnMobile(IFormView view, String procInstId, boolean preComputator){
		if (StringUtils.isEmpty(procInstId)) {
			view.showErrorNotification(ResManager.loadKDString("流程实例为空，请联系管理员。", "ViewFlowchartUtil_3",
					"bos-wf-engine", new Object[] {}));
			return;
		}
		//不为空，直接打开手机流程图
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Floating);
		parameter.setFormId("wf_viewflowchartmobile");
		parameter.setCustomParam("device", "mobile");
		parameter.setClientParam("procInstId", procInstId);
		parameter.setClientParam("preComputator", preComputator);
		if(preComputator) {
			parameter.setCaption(WFMultiLangConstants.getPreComputatorName());
		}
		view.showForm(parameter);
	}
	
	/**
	 * 判断流程是否已终止
	 * 
	 * @param procInstId
	 */
	public static boolean isTerminate(Long procInstId) {
		Entity entity =
				WfUtils.getWfService().getRepositoryService()
						.findEntityById(procInstId, "wf_hiprocinst");
		HistoricProcessInstanceEntity procInstEntity =
				(HistoricProcessInstanceEntity) entity;
		return procInstEntity.getEndTime() != null;
	}

	/**
	 * 是否自动化测试
	 * 
	 * @param procInstId
	 */
	public static boolean isAutoTest(Long procInstId) {
		HistoricProcessInstanceEntity procInstEntity =
				(HistoricProcessInstanceEntity) WfUtils.getWfService().getRepositoryService()
						.findEntityById(procInstId, "wf_hiprocinst", "testingPlanId");
		if (procInstEntity == null) {
			return false;
		}
		return WfUtils.isNotEmpty(procInstEntity.getTestingPlanId());
	}

	public static String getYzjTeamMemberNamesFromVariable(Long parentTaskId,RuntimeService runtimeService, BaseElement element) {
		try {
			Map<String, Object> parameter = new HashMap<String, Object>();
			parameter.put("taskId", parentTaskId);
			//变量名：teamMemberNames
			Map<String, VariableInstanceEntity> variableInstances = ParticipantHelper.getVariableInstancesForFormat(parentTaskId,runtimeService,parameter);
			if(variableInstances ==null || variableInstances.isEmpty()) {
				return null;
			}
			String diplayInfo = null;
			YunzhijiaTask userTask = (YunzhijiaTask)element;
			ParticipatantModel participantModel = userTask.getParticipant();
			if (participantModel != null) {
				diplayInfo = participantModel.getDisplayInfo();
			}
			VariableInstanceEntity variableInstance = variableInstances.get("teamMemberNamesFormat");
			// The plain names are used when there are no formatted names, or when neither the
			// display setting nor node display-info asks for formatting.
			if(variableInstance == null || ( !WfConfigurationUtil.isDisplaySetting() && WfUtils.isEmpty(diplayInfo))){
				variableInstance = variableInstances.get("teamMemberNames");
			}
			String text = variableInstance.getTextValue();
			if(!WfUtils.isNotEmpty(text)){
				return null;
			}
			String lang = RequestContext.get().getLang().toString();
			ILocaleString localeNames = SerializationUtils.fromJsonString(text, LocaleString.class);
			String names = localeNames.get(lang);
			if(names == null) {
				return null;
			}
			// Names are stored comma-joined and shown joined with 、.
			return names.replaceAll(",", "、");
		} catch (Exception e) {
			log.error(WfUtils.getExceptionStacktrace(e));
		}
		return null;
	}

	/**
	 * 是否为自动化测试中的流程版本
	 *
	 * @param procInstId
	 */
	public static boolean isAutoTestVersion(Long procInstId) {
		HistoricProcessInstanceEntity procInstEntity =
				(HistoricProcessInstanceEntity) WfUtils.getWfService().getRepositoryService()
						.findEntityById(procInstId, "wf_hiprocinst", "processDefinitionId");
		if (procInstEntity == null) {
			return false;
		}

		Long defId = procInstEntity.getProcessDefinitionId();
		ProcessDefinitionEntity procDefEntiy = (ProcessDefinitionEntity) WfUtils.getWfService().getRepositoryService()
				.findEntityById(defId, "wf_processdefinition", "enable");
		return ManagementConstants.ENABLE_TESTING.equals(procDefEntiy.getEnable());
	}

	/**
	 * 工作流类型
	 */
	public static String getWorkFlowType(Long procInstId) {
		DynamicObject dynamicObject =
				BusinessDataServiceHelper.loadSingle(procInstId, EntityNumberConstant.getHiProcInstEntityNumber());
		String procdefId = dynamicObject.getString("processDefinitionId");
		DynamicObject procdefObject =
				BusinessDataServiceHelper.loadSingle(procdefId, "wf_processdefinition");
		return procdefObject.getString("type");
	}

    public static String getWorkFlowType(Long processInstanceId, Long processDefinitionId) {
        if (WfUtils.isEmpty(processDefinitionId)) {
            return getWorkFlowType(processInstanceId);
        }

        DynamicObject procdefObject = BusinessDataServiceHelper.loadSingle(
            processDefinitionId, "wf_processdefinition");
        return procdefObject.getString("type");
    }

    public static String getBizFlowBillSummary(BpmnModel bpmnModel, FlowElement flowElement, String entitynumber) {
        String flowEntityNumber = getFlowElementEntityNumber(flowElement);
        if (flowEntityNumber != null && flowEntityNumber.equals(entitynumber)) {
            return getFlowElementBizFlowbillSummary(flowElement);
        }
        return getSourceFlowElementBizFlowSummary(bpmnModel, flowElement, entitynumber);
    }

	private static String getFlowElementBizFlowbillSummary(FlowElement flowElement) {
		if (flowElement instanceof UserTask) {
			return ((UserTask)flowElement).getBizFlowBillSummary();
		} else if (flowElement instanceof CallActivity) {
			return ((CallActivity)flowElement).getBizFlowbillSummary();
		}
		return null;
	}

	private static String getFlowElementEntityNumber(FlowElement flowElement) {
		if (flowElement instanceof UserTask) {
			return ((UserTask)flowElement).getEntityNumber();
		} else if (flowElement instanceof CallActivity) {
			return ((CallActivity)flowElement).getEntityNumber();
		}
		return null;
	}

    private static String getSourceFlowElementBizFlowSummary(BpmnModel bpmnModel, FlowElement flowElement, String entitynumber) {
		if (!(flowElement instanceof FlowNode)) {
			return null;
		}
		List<SequenceFlow> incomingFlows = ((FlowNode)flowElement).getIncomingFlows();
		if (CollectionUtil.isEmpty(incomingFlows)) {
			return null;
		}

		// Only the first incoming flow is followed, recursively, so later branches are never
		// searched. A cycle without a matching entity number would recurse without end.
		for (Iterator iterator = incomingFlows.iterator(); iterator.hasNext();) {
			SequenceFlow incomingFlow = (SequenceFlow) iterator.next();
			FlowElement sourceflowElement = bpmnModel.getFlowElement(incomingFlow.getSourceRef());
			if (sourceflowElement == null) {
				break;
			}
			String flowEntityNumber = getFlowElementEntityNumber(sourceflowElement);
			if (flowEntityNumber != null && flowEntityNumber.equals(entitynumber)) {
				return getFlowElementBizFlowbillSummary(sourceflowElement);
			}
			return getSourceFlowElementBizFlowSummary(bpmnModel, sourceflowElement, entitynumber);
		}
		return null;
	}
	
	/*
	 * 从配置的动作数据设置获取允许的单据
	 * */
	public static List<String> getFilterEntityNumbers(Long procInstId,String cellId){
		List<String> filterEntityNumbers = new ArrayList<String>(4);
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		
		BpmnModel bpmnModel = wfService.getRepositoryService().getBpmnModel(null,procInstId);
		FlowElement flowElement = bpmnModel.getFlowElement(cellId);
		if(flowElement instanceof BillTask){
			filterEntityNumbers.add(((BillTask)flowElement).getEntityNumber());
		}else if(flowElement instanceof UserTask){
			filterEntityNumbers.add(((UserTask)flowElement).getEntityNumber());
		}else if(flowElement instanceof CallActivity){
			filterEntityNumbers.add(((CallActivity)flowElement).getEntityNumber());
		}
		return filterEntityNumbers;
	}
}
