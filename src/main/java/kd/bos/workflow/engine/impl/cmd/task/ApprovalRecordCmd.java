/*
 * Builds the approval record for one workflow instance as a list of groups, each holding the
 * record items of one task or node. execute resolves the instance and scans its model. It collects
 * completed comments (standard ones, plus third-party ones when configured), then open tasks, open
 * subprocess calls and open RPA nodes. formatData groups, names and decorates the items before
 * per-node-type format plugins run. Several fields are shared state filled during a run: groups
 * links the comment and task steps, addSignMsgInfos and the contain flags come from the model
 * scan, and curNodeApprovalItems and showCoordinates feed item formatting.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.converter.util.ModelConfigUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.FlowRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RPAUtil;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * 流程审批记录
 */
public class ApprovalRecordCmd implements Command<List<IApprovalRecordGroup>> {
	private Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Participant and comment type that marks coordination entries; such rows never become record
	 * items and are used to find auto-coordinated groups.
	 */
	public static final String COORDINATE = "coordinate";
	/**
	 * Lower-case fragment matched against the task definition id of open tasks to show the
	 * pending-assignment result.
	 */
	private static final String SSCAPPROVE = "sscapprove";
	/**
	 * When the scene equals this value, getChildren keeps the activity name on every child instead
	 * of clearing it.
	 */
	public static final String SCENE_API = "scene_api";
	/**
	 * Decision type and handle state given to open tasks that have a recorded manual suspension;
	 * with isNewApprovalRecord such groups also show the node name.
	 */
	private static final String MANUALSUSPENDED = "manualSuspended";

	protected Long procDefId;

	protected Long processInstanceId;

	protected String businesskey;

	protected String endType;

	/**
	 * Task ids shared by createApprovalRecordItems and getCurrentApprovalItems. A Yunzhijia
	 * sub-task comment adds its parent id here, and a later comment for that parent sets the group
	 * decision type and removes it again. Open top-level tasks are also added.
	 */
	private Set<String> groups = new HashSet<String>();
	/**
	 * When non-empty, execute keeps only the items of this task in curNodeApprovalItems; otherwise
	 * it keeps all open items.
	 */
	private String curTaskId = null;
	/**
	 * When true, a manually suspended group also carries its node name.
	 */
	private Boolean isNewApprovalRecord = Boolean.FALSE;
	/**
	 * Items of the current node, handed to each item only while its format plugin runs.
	 */
	private List<IApprovalRecordItem> curNodeApprovalItems = new ArrayList<IApprovalRecordItem>();
	/**
	 * Add-sign messages keyed by element id followed by language name, filled by initBpmnModelInfo
	 * and read in getChildren.
	 */
	private Map<String, String> addSignMsgInfos = new HashMap<String, String>();

	/**
	 * Cache of coordination checks keyed by task id, a comma and user id, so each pair is asked
	 * once per command instance.
	 */
	private Map<String, Object> showCoordinates = new HashMap<String, Object>();
	/**
	 * Compared with SCENE_API in getChildren.
	 */
	private String scene;// 场景
	/**
	 * Set by initBpmnModelInfo when the main process has a call activity (this flag) or an RPA
	 * node (the next one); execute queries the matching open items only then.
	 */
	private boolean containCallActivity = false;
	private boolean containRPATask = false;

	/**
	 * Captured once at construction from the request context; compared with item user ids to
	 * withhold the user's own open id and to filter back-to-back rows.
	 */
	private String currentUserId = RequestContext.get().getUserId();

	/**
	 * Lazily loaded global display setting; null means it has not been read yet.
	 */
	private Boolean isDisplaySetting = null;

	/**
	 * Short month/day time pattern used for formatStrTime.
	 */
	private static final String MMDDHHMM = "MM/dd HH:mm";
	private static final String FTRUENAME = "ftruename";
	private static final String FMESSAGE = "fmessage";
	private static final String FRESULTNAME = "fresultname";
	private static final String FASSIGNEE = "fassignee";
	private static final String FACTIVITYNAME = "factivityname";
	private static final String SUBACTIVITYNAME = "subactivityname";
	private static final String FUSERNAMEFORMATTER = "fusernameformatter";
	private static final String FACTIVITYID = "factivityid";
	private static final String FTASKID = "ftaskid";
	private static final String USERNAME = "username";
	private static final String ACTID = "actid";
	private static final String STATE = "state";
	private static final String TASKID = "taskid";
	private static final String ASSIGNORNAME = "assignorname";
	private static final String FTRUSTNAME = "ftrustname";
	private static final String TRUSTNAME = "trustname";
	private static final String FTRUSTNAMEFORMAT = "ftrustnameformat";
	private static final String TRUSTNAMEFORMAT = "trustnameformat";

	/**
	 * Variable names read from the parent task of a Yunzhijia item to rebuild its vote rule.
	 */
	private static String[] varnames = { VariableConstants.BUSINESSMODEL, VariableConstants.PASSPERCENTAGE, VariableConstants.PASSFRACTION, VariableConstants.SHOWTHROUGHRULES,
			VariableConstants.THROUGHRULESTYPE, VariableConstants.RULESCONTENT, VariableConstants.PASSTYPE };
	/**
	 * Value of the backtoback column that marks a back-to-back task in getCurrentApprovalItems.
	 */
	public static final String BACKTOBAKCK = "1";

	/**
	 * 审批记录初始化方法
	 * 
	 * @param processInstanceId
	 * @param businesskey
	 */
	public ApprovalRecordCmd(Long processInstanceId, String businesskey) {
		this.processInstanceId = processInstanceId;
		this.businesskey = businesskey;
	}

	/**
	 * Also keeps the definition id and end type, which are copied onto every completed and open
	 * item this command builds.
	 */
	public ApprovalRecordCmd(Long processInstanceId, String businesskey, Long procDefId, String endType) {
		this.processInstanceId = processInstanceId;
		this.businesskey = businesskey;
		this.procDefId = procDefId;
		this.endType = endType;
	}

	public ApprovalRecordCmd(Long processInstanceId, String businesskey, String curTaskId, String scene) {
		this.processInstanceId = processInstanceId;
		this.businesskey = businesskey;
		this.scene = scene;
		// An empty task id is stored as an empty string, so the later isNotEmpty check treats it
		// as absent.
		this.curTaskId = WfUtils.isEmpty(curTaskId) ? "" : curTaskId;
	}

	public ApprovalRecordCmd(Long processInstanceId, String businesskey, String curTaskId) {
		this.processInstanceId = processInstanceId;
		this.businesskey = businesskey;
		this.curTaskId = curTaskId;
	}

	public ApprovalRecordCmd(Long processInstanceId, String businesskey, String curTaskId, Boolean isNewApprovalRecord) {
		this.processInstanceId = processInstanceId;
		this.businesskey = businesskey;
		this.curTaskId = curTaskId;
		this.isNewApprovalRecord = isNewApprovalRecord;
	}

	/**
	 * Order of steps: resolve the instance, scan the model, collect completed items, then open
	 * items, then format. Completed items are read first because the open-task step removes
	 * completed items of back-to-back groups from that same list. Returns an empty list for
	 * business key 0 or when a KDException escapes.
	 */
	@Override
	public List<IApprovalRecordGroup> execute(CommandContext commandContext) {
		logger.info("审批记录，businessKey：" + businesskey);
		// A business key of 0 has no records, so nothing is queried.
		if ("0".equals(businesskey)) {
			return Collections.emptyList();
		}
		Long processDefinitionId = 0L;
		try {
			// initProcessProcinstId may replace processInstanceId; when it reports no usable
			// instance, only third-party comments looked up by business key are returned.
			boolean success = initProcessProcinstId(commandContext, processDefinitionId);
			if (!success) {
				return this.getTrdCommentByBusinessKey();
			}
			// 已审批的过程
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
			// The main process is used throughout to look up elements for names, types and format
			// plugins.
			kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();

			// Must run before the item queries: it fills addSignMsgInfos and sets the flags that
			// decide whether subprocess and RPA open items are added below.
			initBpmnModelInfo(bpmnModel);

			List<ApprovalRecordItem> itemList = new ArrayList<ApprovalRecordItem>();
			List<ApprovalRecordItem> allApprovalItems = this.getApprovaledItems(process);
			itemList.addAll(allApprovalItems);

			// Open tasks; this step can also remove completed items from itemList for a
			// back-to-back group, which is why it runs after they were added.
			List<ApprovalRecordItem> curTempItems = getCurrentApprovalItems(itemList, process);
			if (containCallActivity) {
				this.getCurrentCallActivityItems(commandContext, curTempItems);
			}
			if (containRPATask) {
				this.addRPATaskCurrentItems(commandContext, curTempItems);
			}
			itemList.addAll(curTempItems);
			// With a current task id, curNodeApprovalItems keeps every item of that task,
			// completed or open; without one it keeps all open items.
			if (!itemList.isEmpty() && WfUtils.isNotEmpty(curTaskId)) {
				for (ApprovalRecordItem item : itemList) {
					if (curTaskId.equalsIgnoreCase(item.getTaskId())) {
						this.curNodeApprovalItems.add(item);
					}
				}
			} else {
				this.curNodeApprovalItems.addAll(curTempItems);
			}
			// formatData方法根据需求输出
			List<IApprovalRecordGroup> list = formatData(itemList, process);
			logger.debug("list size before format is:" + list.size());

			// 按节点类型再执行一次格式化插件
			try {
				// Second plugin pass per group: the first child's activity id picks the element,
				// the element type picks a formatter from the dynamic model config cache, and the
				// list the plugin returns replaces the group's children.
				Map<String, Map<String, UserTask>> configCache = commandContext.getProcessEngineConfiguration()
						.getDynModelConfigCache();
				String activityId = null;
				FlowElement element = null;
				for (IApprovalRecordGroup group : list) {
					activityId = group.getChildren().get(0).getActivityId();
					logger.debug(
							"kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordCmd.execute(CommandContext) activityId:"
									+ activityId);
					// Groups whose first child has no activity id, or whose id is not in the main
					// process, keep their children unchanged.
					if (WfUtils.isEmpty(activityId)) {
						continue;
					}
					element = process.getFlowElement(activityId);
					if (null == element) {
						logger.debug(
								"kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordCmd.execute(CommandContext) element is null.");
						continue;
					}
					String type = element.getType();
					logger.debug(
							"kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordCmd.execute(CommandContext) type:"
									+ type);
					String formatter = ModelConfigUtil.getFormatRecordsPlugin(type, configCache);
					if (WfUtils.isNotEmpty(formatter)) {
						// 有格式化插件，启动格式化插件
						List<IApprovalRecordItem> ret = (List<IApprovalRecordItem>) ExternalInterfaceUtil
								.executeExtItf(ExtItfCallerType.FORMATFLOWRECORDS, formatter, group.getChildren());
						group.setChildren(ret);
					}
				}
			} catch (KDException e2) {
				// A plugin failure is logged and the groups are still returned, so groups handled
				// before the failure keep plugin output and later ones do not.
				logger.info(e2.getStackTraceMessage());
			}
			logger.debug("list size after format is:" + list.size());
			return list;
		} catch (KDException e) {
			logger.warn(e.getStackTraceMessage());
		}
		return Collections.emptyList();
	}

	/**
	 * Fallback when no instance is resolved. If third-party records are enabled it reads them (by
	 * business key when processInstanceId is empty), attaches files, and formats them with no
	 * process model, so no node names, vote rules or format plugins from the model apply.
	 * Otherwise it returns an empty list.
	 */
	private List<IApprovalRecordGroup> getTrdCommentByBusinessKey() {
		Boolean showTrdApprovalRecord = WfConfigurationUtil.showTrdApprovalRecord();
		if (showTrdApprovalRecord) {
			List<ApprovalRecordItem> items = new ArrayList<ApprovalRecordItem>();
			Map<Long, ApprovalRecordItem> recordMap = new HashMap<Long, ApprovalRecordItem>();
			queryApprovalItems(items, recordMap, "T_WF_TRDHICOMMENT", "T_WF_TRDHICOMMENT_L", "thirdComment");
			logger.debug("getTrdCommentByBusinessKey1:" + items.size());
			setAttachmentInfo(items, recordMap);
			if (!WfUtils.isNotEmptyForCollection(items)) {
				return Collections.emptyList();
			} else {
				return formatData(items, null);
			}
		} else {
			return Collections.emptyList();
		}

	}

	/**
	 * 初始化processinstid
	 * 
	 * @param commandContext
	 * @param processDefinitionId
	 * @return
	 */
	private boolean initProcessProcinstId(CommandContext commandContext, Long processDefinitionId) {
		// Returns false when no top-level historic instance matches the business key, or when a
		// business flow has no audit flow instance with the same key; returns true otherwise.
		String workFlowType = null;
		// Looks up by business key only when no instance id was given; superprocessinstanceid 0
		// limits the search to top-level instances.
		if (WfUtils.isNotEmpty(businesskey) && WfUtils.isEmpty(processInstanceId)) {
			QFilter q1 = new QFilter("businesskey", "=", businesskey);// 当前业务Key

			QFilter q2 = new QFilter("superprocessinstanceid", "=", 0);

			Map<Object, DynamicObject> hiprocinsts = BusinessDataServiceHelper.loadFromCache(
					EntityNumberConstant.getHiProcInstEntityNumber(),
					"processdefinitionid,processinstanceid,processtype", new QFilter[] { q1, q2 }, "createdate");
			if (hiprocinsts == null || hiprocinsts.isEmpty()) {
				return false;
			}
			// Every entry overwrites the three values, so the last entry the map yields wins.
			for (DynamicObject hiprocinst : hiprocinsts.values()) {
				processInstanceId = hiprocinst.getLong("processinstanceid");
				processDefinitionId = hiprocinst.getLong("processdefinitionid");
				workFlowType = hiprocinst.getString("processtype");
			}
		}
		// Without a type from the lookup above, the type is resolved from the instance and
		// definition ids.
		if (WfUtils.isEmpty(workFlowType)) {
			workFlowType = ViewFlowchartUtil.getWorkFlowType(processInstanceId, processDefinitionId);
		}
		// For a business flow, the first audit flow instance with the same business key is used
		// instead.
		if (ProcessType.BizFlow.name().equals(workFlowType)) {
			QFilter pFilter = new QFilter("processtype", "=", ProcessType.AuditFlow.name());
			QFilter bFilter = new QFilter("businessKey", "=", businesskey);
			List<HistoricProcessInstanceEntity> hpies = commandContext.getHistoricProcessInstanceEntityManager()
					.findByQueryFilters(new QFilter[] { pFilter, bFilter });
			if (CollectionUtil.isNotEmpty(hpies)) {
				HistoricProcessInstanceEntity historicProcessInstanceEntity = hpies.get(0);
				processInstanceId = historicProcessInstanceEntity.getProcessInstanceId();
				processDefinitionId = historicProcessInstanceEntity.getProcessDefinitionId();
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds one pending item for each open call activity of this instance, meaning one with no end
	 * time. The item takes the subprocess name as its message and the subprocess instance id as
	 * its group, so each call forms its own group. Open activities without a called instance are
	 * skipped.
	 */
	private void getCurrentCallActivityItems(CommandContext commandContext, List<ApprovalRecordItem> curTempItems) {
		QFilter q1 = new QFilter("activityType", "=", "CallActivity");
		QFilter q2 = new QFilter("processInstanceId", "=", processInstanceId);
		QFilter q3 = new QFilter("endTime", "is null", Boolean.TRUE);
		List<HistoricActivityInstanceEntity> historicActivityInstanceEntities = commandContext
				.getHistoricActivityInstanceEntityManager().findByQueryFilters(new QFilter[] { q1, q2, q3 });
		if (CollectionUtil.isNotEmpty(historicActivityInstanceEntities)) {
			for (HistoricActivityInstanceEntity historicActivityInstanceEntity : historicActivityInstanceEntities) {
				ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
				String activityId = historicActivityInstanceEntity.getActivityId();
				approvalRecordItem.setActivityId(activityId);

				// Time fields are filled only when the activity has a create date, using the same
				// user-zone conversion as completed comments.
				Date time = historicActivityInstanceEntity.getCreateDate();
				if (time != null) {
					approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
					Date userZoneDate = WfUtils.getUserZoneDate(time);
					approvalRecordItem.setFormatTime(userZoneDate.getTime());
					approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
				}
				approvalRecordItem.setResult(WFMultiLangConstants.getSSCStateName1());
				Long subProcessInstanceId = historicActivityInstanceEntity.getCalledProcessInstanceId();
				if (WfUtils.isNotEmpty(subProcessInstanceId)) {
					BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(subProcessInstanceId);
					approvalRecordItem.setMessage(bpmnModel.getMainProcess().getName());
					approvalRecordItem.setCallActivity(true);
					approvalRecordItem.setAddSignMsg(this.getAddSignMsg(activityId));
					approvalRecordItem.setHandleState("willApproval");
					approvalRecordItem.setNodeType(activityId);
					approvalRecordItem.setProcInstId(String.valueOf(subProcessInstanceId));
					approvalRecordItem
							.setActivityName(historicActivityInstanceEntity.getActivityName().getLocaleValue() + " ");

					ExecutionEntity executionEntity = commandContext.getExecutionEntityManager()
							.findById(subProcessInstanceId);
					// State of the called instance: a running execution with suspension state 2
					// shows as suspended, any other running one as waiting, and with no execution
					// left it shows as approved.
					if (executionEntity != null) {
						if ("2".equals(executionEntity.getSuspensionState())) {
							approvalRecordItem.setResult(getState("suspended"));
						} else {
							approvalRecordItem.setDecisionType("wait");
						}
					} else {
						approvalRecordItem.setResult(getState("approved"));
					}
					approvalRecordItem.setGroup(String.valueOf(subProcessInstanceId));
					curTempItems.add(approvalRecordItem);
				}
			}
		}
	}

	/**
	 * 加入RPA任务的当前节点
	 * 
	 * @param commandContext
	 * @param curTempItems
	 */
	private void addRPATaskCurrentItems(CommandContext commandContext, List<ApprovalRecordItem> curTempItems) {
		// Finds open RPA activity instances, oldest first. Each becomes one item grouped by its
		// activity instance id, carrying the RPA start message and avatar and no user.
		QFilter[] filters = new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId),
				new QFilter("activityType", "=", "RPATask"),
				new QFilter("endTime", "is null", null) };
		String sort = String.format("%s ASC", "createDate");
		List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager()
				.findByQueryFilters(filters, null, sort);
		if (actInsts.isEmpty())
			return;
		for (HistoricActivityInstanceEntity actInst : actInsts) {
			ApprovalRecordItem item = new ApprovalRecordItem();
			item.setGroup(String.valueOf(actInst.getId()));
			item.setActivityId(actInst.getActivityId());
			item.setActivityName(actInst.getActivityName().getLocaleValue());
			item.setTime(WfUtils.parseToUserZoneDateString(actInst.getCreateDate()));
			item.setMessage(RPAUtil.getSendStartRPAProcMsgText().getLocaleValue());// 发送启动RPA流程的消息
			item.setAvatar(RPAUtil.getRPAApprovalRecordAvatar());// 设置头像
			curTempItems.add(item);
		}
	}

	/**
	 * 初始化模型的加签信息，以及子流程、RPA节点信息
	 * 
	 * @param bpmnModel
	 */
	private void initBpmnModelInfo(BpmnModel bpmnModel) {
		// Scans the flow elements of the main process only. Audit nodes and call activities
		// contribute their add-sign messages, and call activities and RPA nodes set the flags that
		// execute checks.
		List<FlowElement> flowElementList = bpmnModel.getMainProcess().getFlowElementList();
		if (flowElementList != null && !flowElementList.isEmpty()) {
			for (FlowElement flowElement : flowElementList) {
				if (flowElement instanceof AuditTask) {// 审批类节点，拉取配置的加签信息
					AuditTask auditTask = (AuditTask) flowElement;
					Map<String, String> addSignMsg = auditTask.getAddSignMsg();
					if (addSignMsg != null) {
						for (Map.Entry<String, String> entry : addSignMsg.entrySet()) {
							// Example: node id AuditTask1 with language key zh_CN is stored as
							// AuditTask1zh_CN, the same form getChildren looks up with activity id
							// plus language name.
							addSignMsgInfos.put(auditTask.getId() + entry.getKey(), entry.getValue());
						}
					}
				}
				if ("CallActivity".equals(flowElement.getType())) {
					this.containCallActivity = true;
					CallActivity callActivity = (CallActivity) flowElement;
					Map<String, String> addSignMsg = callActivity.getAddSignMsg();
					if (addSignMsg != null) {
						for (Map.Entry<String, String> entry : addSignMsg.entrySet()) {
							addSignMsgInfos.put(callActivity.getId() + entry.getKey(), entry.getValue());
						}
					}
				}
				if ("RPATask".equals(flowElement.getType()))
					containRPATask = true;
			}
		}
	}

	/**
	 * formatData方法根据需求输出
	 * 
	 * @param items
	 * @return
	 */
	public List<IApprovalRecordGroup> formatData(List<ApprovalRecordItem> items,
			kd.bos.workflow.bpmn.model.Process process) {
		// Turns flat items into groups. Items are walked from last to first, each group is built
		// once at its last item, and the list is reversed at the end. Example: groups A, B, A at
		// positions 0 to 2 give A (from position 2), then B, and the reversed result is B, A.
		// Process may be null, in which case model-based naming is skipped.
		List<IApprovalRecordGroup> approvalRecordItems = new ArrayList<IApprovalRecordGroup>();
		if (!WfUtils.isNotEmptyForCollection(items)) {
			return approvalRecordItems;
		}
		Set<String> groupIds = new HashSet<String>(items.size());
		int size = items.size();

		// 查询并设置用户信息
		Map<Long, Map<String, String>> userInfos = new HashMap<Long, Map<String, String>>();
		// User names, avatars and open ids for all user and owner ids are loaded in one pass and
		// shared by every getChildren call.
		getUserInfos(items, userInfos);

		for (int i = size - 1; i >= 0; i--) {
			ApprovalRecordItem item = items.get(i);
			// A third-party item shadowed by a standard item of the same task is skipped before
			// its group id is claimed, so it cannot start a group.
			boolean canContinue = this.getCanContinue(item, items);
			if (canContinue) {
				continue;
			}
			// 每个分组只处理一次
			String groupId = item.getGroup();
			if (!groupIds.add(groupId)) {
				continue;
			}
			ApprovalRecordGroup approvalRecordGroup = new ApprovalRecordGroup();
			approvalRecordGroup.setGroup(item.getGroup());
			String groupDecisionType = item.getGroupDecisionType();
			// The item's own group decision type wins; without one, its decision type stands for
			// the group.
			if (WfUtils.isEmpty(groupDecisionType)) {
				approvalRecordGroup.setGroupDecisionType(item.getDecisionType());
			} else {
				approvalRecordGroup.setGroupDecisionType(groupDecisionType);
				if (MANUALSUSPENDED.equals(groupDecisionType) && isNewApprovalRecord) {// 新审批记录的手动挂起节点显示节点名称
					approvalRecordGroup.setActivityName(item.getActivityName());
				}
			}
			List<IApprovalRecordItem> children = new ArrayList<>();
			// Subprocess items are recognised by their activity id text; each forms a group with
			// itself as the only child, and its format plugin runs directly.
			if (item.getActivityId() != null && item.getActivityId().contains("CallActivity")) { // 子流程节点
				children.add(item);
				approvalRecordGroup.setCallActivity(Boolean.TRUE);
				FlowRecordUtil.executeFormatPlugin(process, item);
			} else {
				children = this.getChildren(groupId, items, process, userInfos);
			}

			// Node specifics come from the first child's activity. Yunzhijia nodes are marked
			// huiqian with their vote rule, SSC nodes get the node name, and audit nodes carry the
			// add-sign message for the request language.
			if (CollectionUtil.isNotEmpty(children) && process != null) {
				String actId = children.get(0).getActivityId();
				Task element = process.findFlowElementsOfTypeAndId(Task.class, actId, false);
				if (element != null && "YunzhijiaTask".equals(element.getType())) {
					approvalRecordGroup.setGroupType("huiqian");
					approvalRecordGroup.setActivityName(element.getName() + " ");
					approvalRecordGroup.setThroughRule(getYunzhijiaVoteRule(item, (YunzhijiaTask) element));
				} else if (element != null && "SSCApprove".equals(element.getType())) {
					approvalRecordGroup.setActivityName(element.getName() + " ");
				}

				if (element instanceof AuditTask) {
					Map<String, String> addSignMsg = ((AuditTask) element).getAddSignMsg();
					if (addSignMsg != null) {
						approvalRecordGroup.setAddSignMsg(addSignMsg.get(RequestContext.get().getLang().toString()));
					}
				}
			}
			// With more than one child the group shows the node name, because getChildren cleared
			// it on the children; audit nodes other than SSC show the any-approver rule text.
			if (children.size() > 1) {
				String actId = children.get(0).getActivityId();
				Task element = WfUtils.isNotEmpty(actId) && process != null
						? process.findFlowElementsOfTypeAndId(Task.class, actId, false) : null;
				if (element != null) {
					String elementType = element.getType();
					approvalRecordGroup.setActivityName(element.getName() + " ");
					if ("YunzhijiaTask".equals(elementType)) {
						approvalRecordGroup.setThroughRule(getYunzhijiaVoteRule(item, (YunzhijiaTask) element));
						approvalRecordGroup.setGroupType("huiqian");
					} else if (BpmnModelUtil.instanceofAuditTask(elementType) && !"SSCApprove".equals(elementType)) {
						approvalRecordGroup.setThroughRule(WFMultiLangConstants.getApprovalByAnyoneName());
					}
				}
			}
			// Only waiting groups check coordination and, when a third-party comment is present,
			// keep only the third-party children.
			if ("wait".equals(approvalRecordGroup.getGroupDecisionType())) {
				boolean showCoordinate = isShowCoordinate(children);
				approvalRecordGroup.setShowCoordnate(showCoordinate);
				excludeStandardComment(children);
			}
			approvalRecordGroup.setChildren(children);
			approvalRecordItems.add(approvalRecordGroup);
		}
		// groupIds holds exactly the ids of the groups built above, since every id added leads to
		// a group.
		setAutoCoordinateValue(approvalRecordItems, groupIds);
		Collections.reverse(approvalRecordItems);
		return approvalRecordItems;
	}

	/**
	 * Builds the vote-rule text for a Yunzhijia group. It loads the item's historic task and reads
	 * the rule variables stored on that task's parent task; with no such variables the node's
	 * model settings are used unchanged. The item's task id must parse as a long.
	 */
	private String getYunzhijiaVoteRule(IApprovalRecordItem item, YunzhijiaTask currentNode) {
		String message = null;
		CommandContext commandContext = Context.getCommandContext();
		Long taskId = Long.valueOf(item.getTaskId());
		HistoricTaskInstanceEntity hitask = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);

		Map<String, HistoricVariableInstanceEntity> varMap = commandContext
				.getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByTaskIdAndVarNames(
						hitask.getParentTaskId(), ApprovalRecordCmd.varnames);
		if (!varMap.isEmpty()) {
			YunzhijiaTask yzjTask = new YunzhijiaTask();
			yzjTask.setBusinessModel(varMap.get(VariableConstants.BUSINESSMODEL).getTextValue());
			HistoricVariableInstanceEntity value = varMap.get(VariableConstants.PASSFRACTION);
			HistoricVariableInstanceEntity valuePassType = varMap.get(VariableConstants.PASSTYPE);
			// Pass type precedence: a stored fraction wins, then a stored pass type means pass by
			// anyone, otherwise a percentage, taken from its variable when present.
			if (value != null) {
				yzjTask.setPasstype(YunzhijiaTask.PASSTYPE_FRACTION);
				yzjTask.setPassfraction(value.getTextValue());
			} else if (valuePassType != null) {
				yzjTask.setPasstype(YunzhijiaTask.PASSBYANYONE);
			} else {
				yzjTask.setPasstype(YunzhijiaTask.PASSTYPE_PERCENT);
				value = varMap.get(VariableConstants.PASSPERCENTAGE);
				if (value != null) {
					yzjTask.setPassPercentage(value.getDoubleValue());
				} else {
					logger.warn("The variable passPercentage value is null!");
				}
			}
			HistoricVariableInstanceEntity showThroughRulesEntity = varMap.get(VariableConstants.SHOWTHROUGHRULES);
			HistoricVariableInstanceEntity throughRulesTypeEntity = varMap.get(VariableConstants.THROUGHRULESTYPE);
			HistoricVariableInstanceEntity rulesContentEntity = varMap.get(VariableConstants.RULESCONTENT);

			// Each display setting falls back to the model node separately when its variable is
			// missing.
			boolean isShowThroughRules = showThroughRulesEntity == null ? currentNode.isShowThroughRules()
					: Boolean.parseBoolean(showThroughRulesEntity.getTextValue());
			String throughRulesType = throughRulesTypeEntity == null ? currentNode.getThroughRulesType()
					: throughRulesTypeEntity.getTextValue();
			String rulesContent = rulesContentEntity == null ? currentNode.getRulesContent()
					: rulesContentEntity.getTextValue();

			yzjTask.setShowThroughRules(isShowThroughRules);
			yzjTask.setThroughRulesType(throughRulesType);
			yzjTask.setRulesContent(rulesContent);
			message = BpmnModelUtil.getYunzhijiaThroughRules(yzjTask, hitask.getProcessInstanceId());
		} else {
			message = BpmnModelUtil.getYunzhijiaThroughRules(currentNode, hitask.getProcessInstanceId());
		}
		return message;
	}

	/**
	 * When any child came from third-party comments, the list is rewritten in place to hold only
	 * those children; the same list object is kept, so the caller sees the filtered content.
	 */
	private void excludeStandardComment(List<IApprovalRecordItem> children) {
		if (CollectionUtil.isNotEmpty(children)) {
			boolean hasTrdComment = false;
			for (IApprovalRecordItem child : children) {
				if ("thirdComment".equals(child.getSource())) {
					hasTrdComment = true;
					break;
				}
			}
			if (hasTrdComment) {
				List<IApprovalRecordItem> temp = new ArrayList<IApprovalRecordItem>();
				for (IApprovalRecordItem child : children) {
					if ("thirdComment".equals(child.getSource()))
						temp.add(child);
				}
				children.clear();
				children.addAll(temp);
			}
		}
	}

	/**
	 * Sets showAutoCoordinate on each group. A group counts as auto-coordinated when an
	 * admin-owned coordinate participant row names it as task id or parent task id, or when an
	 * admin-owned coordinate comment has it as group id. Group ids are parsed as longs for the
	 * participant queries, so each one must be numeric.
	 */
	private void setAutoCoordinateValue(List<IApprovalRecordGroup> approvalRecordItems, Set<String> groupIds) {
		List<Long> groupIdList = new ArrayList<Long>();
		if (groupIds != null && !groupIds.isEmpty()) {
			Iterator<String> iterator = groupIds.iterator();
			while (iterator.hasNext()) {
				String id = iterator.next();
				Long taskId = Long.parseLong(id);
				groupIdList.add(taskId);
			}
		}

		Set<String> hasAutoCoordinateGroupIds = new HashSet<String>(approvalRecordItems.size());
		// 从运行过程
		QFilter q1 = new QFilter("type", "=", COORDINATE);
		QFilter q2 = new QFilter("ownerid", "=", WfConstanst.ADMIN);
		QFilter q3 = new QFilter(TASKID, "in", groupIdList);
		DynamicObject[] dynamicObjects1 = BusinessDataServiceHelper.load("wf_participant",
				"id,taskid", new QFilter[] { q3, q2, q1 });

		if (dynamicObjects1 != null && dynamicObjects1.length > 0) {
			getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects1, TASKID);
		}

		QFilter q4 = new QFilter("parenttaskid", "in", groupIdList);
		DynamicObject[] dynamicObjects2 = BusinessDataServiceHelper.load("wf_participant",
				"id,taskid,parenttaskid", new QFilter[] { q4, q2, q1 });
		if (dynamicObjects2 != null && dynamicObjects2.length > 0) {
			getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects2, "parenttaskid");
		}

		// 从历史过程
		QFilter q5 = new QFilter("groupid", "in", groupIds);
		DynamicObject[] dynamicObjects3 = BusinessDataServiceHelper
				.load("wf_hicomment", "id,groupid", new QFilter[] { q2, q1, q5 });
		if (dynamicObjects3 != null && dynamicObjects3.length > 0) {
			getAutoCoordinateTaskIds(hasAutoCoordinateGroupIds, dynamicObjects3, "groupid");
		}

		for (IApprovalRecordGroup approvalRecordGroup : approvalRecordItems) {
			if (hasAutoCoordinateGroupIds.contains(approvalRecordGroup.getGroup())) {
				((ApprovalRecordGroup) approvalRecordGroup).setShowAutoCoordinate(Boolean.TRUE);
			} else {
				((ApprovalRecordGroup) approvalRecordGroup).setShowAutoCoordinate(Boolean.FALSE);
			}
		}
	}

	/**
	 * Adds the given column of each row, read as a string, so the values compare directly with
	 * group ids.
	 */
	private void getAutoCoordinateTaskIds(Set<String> hasAutoCoordinateGroupIds, DynamicObject[] dynamicObjects,
			String key) {
		for (DynamicObject dynamicObject : dynamicObjects) {
			String groupId = dynamicObject.getString(key);
			hasAutoCoordinateGroupIds.add(groupId);
		}
	}

	/**
	 * True when some child is flagged for coordination, is still willApproval, and passes the
	 * cached check for the current user; the loop stops at the first hit.
	 */
	private boolean isShowCoordinate(List<IApprovalRecordItem> children) {
		if (CollectionUtil.isEmpty(children)) {
			return false;
		}
		boolean showCoordinate = false;
		for (IApprovalRecordItem child : children) {
			ApprovalRecordItem item = (ApprovalRecordItem) child;
			boolean coordinate = item.isCoordinate();
			if (coordinate && "willApproval".equals(item.getHandleState())) {
				showCoordinate = getShowCoordinate(((ApprovalRecordItem) child).getTaskId(), this.currentUserId);
				if (showCoordinate) {
					break;
				}
			}
		}
		return showCoordinate;
	}

	@Deprecated
	public List<IApprovalRecordItem> getChildren(String group, List<ApprovalRecordItem> items,
			kd.bos.workflow.bpmn.model.Process process) {
		// Runs with an empty user info map, so no names, avatars, open ids or transfer text are
		// applied.
		return getChildren(group, items, process, new HashMap<>(1));
	}

	/**
	 * Collects and decorates the items of one group in list order. It writes back into the shared
	 * item objects: coordination flag, avatar, open id, transfer text, activity name and add-sign
	 * message. Each item also runs through the node's format plugin when a process is given.
	 */
	public List<IApprovalRecordItem> getChildren(String group, List<ApprovalRecordItem> items,
			kd.bos.workflow.bpmn.model.Process process, Map<Long, Map<String, String>> userInfos) {
		List<IApprovalRecordItem> children = new ArrayList<>();
		// Counts the children already added; drives the activity-name clearing below.
		int i = 0;
		for (ApprovalRecordItem item : items) {
			if (!group.equals(item.getGroup())) {
				continue;
			}

			Long userid = item.getUserId();
			String taskId = item.getTaskId();
			item.setUserStr(userid + "");
			item.setCoordinate(false);
			item.setScene("approvalRecord");
			String uName = "";
			// User ids of 0 or below, such as -1 records, get no coordination check and no user
			// info.
			if (userid != null && userid > 0) {
				boolean showCoordinate = this.getShowCoordinate(taskId, this.currentUserId);
				item.setCoordinate(showCoordinate);

				Map<String, String> m = userInfos.get(userid);
				if (m != null) {
					// Either the node's participant display setting or the global one turns on
					// formatted user names.
					if (WfUtils.isNotEmpty(item.getActivityId()) && process != null) {
						FlowElement flowElement = process.getFlowElement(item.getActivityId());
						UserTask userTask = (UserTask) flowElement;
						logger.debug(
								"kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordCmd.getChildren(String, List<ApprovalRecordItem>, Process) processid:"
										+ processInstanceId + "; activityId:" + item.getActivityId());
						boolean participantdisplaysetting = false;
						if (null != userTask && userTask.getParticipant() != null) {
							participantdisplaysetting = userTask.getParticipant().isDisplaySetting();
						}
						if (participantdisplaysetting || isDisplaySetting()) {
							item.setShowUserNameFormat(true);
						}
					}
					if (StringUtils.isBlank(item.getAvatar()))
						item.setAvatar(m.get("imgsrc"));
					uName = m.get(FTRUENAME);
					// The open id is set only for other users, never for the current one.
					if (userid != null && !this.currentUserId.equals(userid.toString())) {
						item.setOpenId(m.get("fopenid"));
					}
				}
			}
			// Transfer display needs an owner, a resolved user name, and a task that is not a
			// delegate task for this user. Message M with owner O and assignee U becomes M
			// followed by a space and, in parentheses, O, the transfer word and U run together. In
			// English the word is padded with spaces.
			if (WfUtils.isNotEmpty(item.getOwnerId()) && WfUtils.isNotEmpty(uName)
					&& !TaskDelegateUtil.isDelegateTask(Long.valueOf(taskId), userid)) {
				Map<String, String> p = userInfos.get(item.getOwnerId());
				if (p != null) {
					if (WfUtils.isNotEmpty(item.getMessage())) {
						String entrust = WfConfigurationUtil.getTransferName();
						if ("en_US".equals(Lang.get().toString())) {
							entrust = " " + entrust + " ";
						}
						String usernameFormat = item.getUserNameFormat();
						ILocaleString userName = WfUtils.findUserName(userid);
						if (WfUtils.isNotEmpty(usernameFormat)) {
							userName = new LocaleString(usernameFormat);
						}

						QFilter filter1 = new QFilter(TASKID, "=", Long.valueOf(item.getTaskId()));
						QFilter filter2 = new QFilter("type", "=", "transfer");
						QFilter filter3 = new QFilter("ownerid", "=", item.getOwnerId());
						QFilter[] filters = { filter1, filter2, filter3 };
						DynamicObject taskHandleLog = QueryServiceHelper.queryOne("wf_taskhandlelog",
								"ownerformat,assigneeformat", filters);

						String truename = p.get(FTRUENAME);
						// A transfer log with a formatted owner name replaces both names with the
						// logged formats.
						if (taskHandleLog != null && WfUtils.isNotEmpty(taskHandleLog.getString(TaskHandleLogEntityImpl.OWNERFORMAT))) {
							truename = taskHandleLog.getString(TaskHandleLogEntityImpl.OWNERFORMAT);
							userName = new LocaleString(taskHandleLog.getString("assigneeformat"));
						}

						item.setMessage(item.getMessage() + " (" + truename + entrust
								+ (WfUtils.isNotEmpty(userName) ? userName : "") + ')');
					}
					// The transfer flag is set even when the message is empty and no suffix was
					// added.
					item.setShowTransferRecord(true);
				}
			}
			// For delegated items it finds this user's delegate ids on the task, ignoring
			// coordination rows, and flags a transfer record when some transfer log entry uses one
			// of them; negative delegate ids are excluded.
			if (item.isDelegate()) {
				QFilter participantFilter1 = new QFilter(TASKID, "=", Long.valueOf(taskId));
				QFilter participantFilter2 = new QFilter("ownerid", "=", userid);
				QFilter participantFilter3 = new QFilter("type", "!=", COORDINATE);
				QFilter[] participantFilters = { participantFilter1, participantFilter2, participantFilter3 };
				DynamicObjectCollection participants = QueryServiceHelper.query("wf_hiparticipant", "delegateid",
						participantFilters);
				List<Long> delegateIds = new ArrayList<>();
				for (DynamicObject participant : participants) {
					delegateIds.add(participant.getLong("delegateid"));
				}
				QFilter filter1 = new QFilter(TASKID, "=", Long.valueOf(taskId));
				QFilter filter2 = new QFilter("delegateid", "in", delegateIds)
						.and(new QFilter("delegateid", ">=", 0L));
				QFilter filter3 = new QFilter("type", "=", "transfer");
				QFilter[] filters = { filter1, filter2, filter3 };
				DynamicObjectCollection taskHandleLogs = QueryServiceHelper.query("wf_taskhandlelog",
						"ownerformat,assigneeformat", filters);
				if (taskHandleLogs != null && !taskHandleLogs.isEmpty()) {
					item.setShowTransferRecord(true);
				}
			}
			// Outside the API scene only a single-child group keeps an activity name on its child:
			// the second child clears the first child's name, and that child and every later one
			// are stored without a name.
			if (i > 0 && !SCENE_API.equals(this.scene)) {
				if (i == 1) {
					children.get(0).setActivityName("");
				}
				item.setActivityName("");
			}
			item.setCurrentUserId(this.currentUserId);
			// Current node items are attached only while the format plugin runs and are detached
			// in finally, even if the plugin throws; an exception is logged and the item is still
			// added.
			try {
				if (curNodeApprovalItems != null && !curNodeApprovalItems.isEmpty()) {
					item.setCurrentApprovalRecordItem(curNodeApprovalItems);
				}
				if (process != null) {
					FlowRecordUtil.executeFormatPlugin(process, item);
				}
			} catch (Exception e) {
				logger.error(WfUtils.getExceptionStacktrace(e));
			} finally {
				item.setCurrentApprovalRecordItem(null);
			}

			// The add-sign message holds one entry per supported language, empty where none is
			// configured; with no configured messages at all it stays an empty LocaleString.
			LocaleString addSignMsg = new LocaleString();
			if (WfUtils.isNotEmptyForMap(addSignMsgInfos)) {
				String activityId = item.getActivityId();
				for (Lang lang : WfMultiLangUtils.getSupportLangs()) {
					String value = addSignMsgInfos.get(activityId + lang.name());
					addSignMsg.put(lang.name(), WfUtils.isNotEmpty(value) ? value : "");
				}
			}
			item.setAddSignMsg(addSignMsg.toString());

			children.add(item);
			i++;
		}
		return children;
	}

	/**
	 * get userinfo
	 * 
	 * @param items
	 * @param userInfos
	 */
	private void getUserInfos(List<ApprovalRecordItem> items, Map<Long, Map<String, String>> userInfos) {
		// Fills userInfos keyed by user id with truename, name, job, avatar path and open id,
		// using one bos_user load and one main-job lookup over all user and owner ids of the
		// items. Ids with no user row get no entry, which callers treat as no user info.
		logger.debug("ApprovalRecordCmd.getUserInfos begin.");
		List<Long> userIds = new ArrayList<>();
		Map<Long, String> userIdsMapAssign = new HashMap<Long, String>();
		for (ApprovalRecordItem item : items) {
			Long userid = item.getUserId();
			if (!userIds.contains(userid)) {
				userIds.add(userid);
			}

			userid = item.getOwnerId();
			if (!userIds.contains(userid)) {
				userIds.add(userid);
			}
			// An assignee display string is recorded against the id held in userid at this point
			// and, when found below, is preferred over the stored user name.
			String assign = item.getAssignee();
			if (WfUtils.isNotEmpty(assign)) {
				userIdsMapAssign.put(userid, assign);
			}
		}

		// 查询并设置用户信息，查询添加人用户通用方式取OpenId
		QFilter filter = new QFilter("id", "in", userIds);
		QFilter[] qFilters = { filter };
		String fields = "useropenid,name,picturefield,id";
		DynamicObject[] dynObjs = BusinessDataServiceHelper.load("bos_user", fields, qFilters);
		Map<Long, String> jobs = UserServiceHelper.getUserMainJob(userIds);
		for (DynamicObject obj : dynObjs) {
			Map<String, String> m = new HashMap<>();
			Long uId = obj.getLong("id");
			String userNameForFinal = userIdsMapAssign.get(uId);
			if (WfUtils.isEmpty(userNameForFinal)) {
				userNameForFinal = obj.getString("name");
			}
			// truename is always present, empty when no name is known; name is set only when there
			// is one.
			if (WfUtils.isNotEmpty(userNameForFinal)) {
				m.put(FTRUENAME, userNameForFinal);
				m.put("name", userNameForFinal);
			} else {
				m.put(FTRUENAME, "");
			}
			String job = jobs.get(uId);
			if (WfUtils.isNotEmpty(job)) {
				m.put("fjob", job);
			}
			m.put("imgsrc", WfUtils.getAbsAvatarPath(obj.get("picturefield")));
			if (obj.get("useropenid") != null) {
				m.put("fopenid", obj.get("useropenid").toString());
			} else {
				m.put("fopenid", "");
			}
			userInfos.put(uId, m);
		}

	}

	/**
	 * 判定第三方审批记录是否与标准审批记录属于同一任务而需跳过
	 * 
	 * @param item
	 * @param items
	 * @return
	 */
	private boolean getCanContinue(ApprovalRecordItem item, List<ApprovalRecordItem> items) {
		boolean canContinue = false;
		if ("thirdComment".equals(item.getSource())) {
			for (ApprovalRecordItem tempItem : items) {
				// A third-party item without a task id is never skipped.
				if (!"thirdComment".equals(tempItem.getSource()) && item.getTaskId() != null
						&& item.getTaskId().equals(tempItem.getTaskId())) {
					canContinue = true;
				}
			}
		}
		return canContinue;
	}

	/**
	 * Reads the global setting once per command instance and caches it.
	 */
	protected boolean isDisplaySetting() {
		if (this.isDisplaySetting == null) {
			this.isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		}
		return this.isDisplaySetting;
	}

	@Deprecated
	private StringBuilder getApprovalItemsSql(String tableName, String tableMultiName) {
		String hiCommentEntityNumber = EntityNumberConstant.getHiCommentEntityNumber();
		String convertedTableName = TableNameConstant.getRealTableName(tableName.toLowerCase());
		String convertedTableMultiName = String.format("%s_l", convertedTableName);
		StringBuilder sql = new StringBuilder();

		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String messageSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias,
				multiLangTableAlias, "fmessage", FMESSAGE, "message");
		String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias,
				multiLangTableAlias, FRESULTNAME, FRESULTNAME, "resultname");
		String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias,
				multiLangTableAlias, FASSIGNEE, FASSIGNEE, "assignee");
		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias,
				multiLangTableAlias, FACTIVITYNAME, FACTIVITYNAME, "activityname");
		String subActivityNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias,
				multiLangTableAlias, "fsubactivityname", SUBACTIVITYNAME, SUBACTIVITYNAME);
		String userNameFormatterSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias,
				multiLangTableAlias, FUSERNAMEFORMATTER, FUSERNAMEFORMATTER, "usernameformatter");
		String assignorNameSQL = WfMultiLangUtils.getGeneralLangSQL(hiCommentEntityNumber, masterTableAlias,
				multiLangTableAlias, "ftrustname", "assignorname", "assignorname");

		sql.append("select ").append(messageSQL).append(", a.frichtextmessage richTextMessage,");
		sql.append(userNameFormatterSQL).append(" ,a.fid,a.ftaskid,a.ftype,a.fuserid,").append(resultNameSQL);
		sql.append(",a.fdecisiontype,a.fownerid,a.ftime,a.fgroupid,a.fbusinesskey,a.fentitynumber,").append(assigneeSQL)
				.append(",a.factivityid,");
		sql.append(activityNameSQL).append(',').append(subActivityNameSQL).append(", a.FRESULTNUMBER resultNumber,")
				.append(assignorNameSQL).append(',');
		sql.append(
				" '' handlestate, a.fispublic,a.fbizidentifykey,a.fstep fstep,a.fterminalway fterminalway,a.fsubprocessinstanceid fsubprocessinstanceid, ");
		if ("T_WF_TRDHICOMMENT".equals(tableName)) {
			sql.append(" a.factivityid facttype ");
		} else {
			sql.append(" a.fcategory facttype ");
		}
		sql.append("from ");
		sql.append(convertedTableName);
		sql.append(" a left join ").append(convertedTableMultiName).append(" b");
		sql.append(" on a.fid=b.fid ");

		if ("T_WF_TRDHICOMMENT".equals(tableName) && WfUtils.isEmpty(processInstanceId)) {
			sql.append("where a.fbusinesskey=?");
		} else {
			sql.append("where a.fprocinstid=?");
		}
		sql.append(" and b.FLOCALEID = ? and a.ftype!='forceReject' ORDER BY a.fstep ,a.ftime ASC ");

		return sql;

	}

	/**
	 * 获取已审批的节点
	 * 
	 * @param tableName
	 * @param tableMultiName
	 */
	private void queryApprovalItems(List<ApprovalRecordItem> approvalRecordItems,
			Map<Long, ApprovalRecordItem> recordMap, String tableName, String tableMultiName, String source) {
		// Appends the items for one comment source to the shared list and recordMap, ordered by
		// step then time. Third-party comments are looked up by instance id, or by business key
		// when no instance is known; standard comments always by instance id. Afterwards handle
		// states are refreshed from historic tasks for all items in the list, including those
		// added by an earlier call.
		CommandContext commandContext = Context.getCommandContext();
		List<CommentEntity> result;
		if ("T_WF_TRDHICOMMENT".equals(tableName)) {
			QFilter qFilter;
			if (WfUtils.isEmpty(processInstanceId)) {
				qFilter = new QFilter("businessKey", "=", businesskey);
			} else {
				qFilter = new QFilter("processInstanceId", "=", processInstanceId);
			}
			ThirdCommentEntityManager trdCommentEntityManager = commandContext.getTrdCommentEntityManager();
			result = trdCommentEntityManager.findApprovalRecordByAuth(qFilter.toArray(), "step,time");

		} else {
			QFilter qFilter = new QFilter("processInstanceId", "=", processInstanceId);
			CommentEntityManager commentEntityManager = commandContext.getCommentEntityManager();
			result = commentEntityManager.findApprovalRecordByAuth(qFilter.toArray(), "step,time");
		}
		// A null result is treated as no comments.
		final List<CommentEntity> commentEntities = Optional.ofNullable(result)
				.orElseGet(ArrayList::new);
		List<Long> taskIds = new ArrayList<Long>(commentEntities.size());// 用来查询任务的处理状态
		int index = 0;
		for (CommentEntity comment : commentEntities) {
			Optional<CommentEntity> commentGetter = Optional.of(comment);
			// Task ids are collected for every comment, including ones skipped below; a missing id
			// becomes 0.
			taskIds.add(commentGetter.map(Comment::getTaskId).orElseGet(() -> 0L));
			Long userId = commentGetter.map(Comment::getUserId).orElseGet(() -> 0L);
			String activityId = comment.getActivityId();
			String groupId = comment.getGroupId();
			boolean isExist = false;
			// 跳过重复的userId为-1的审批记录
			if (-1L == userId.longValue() && groupId != null) {
				for (int i = 0; i < approvalRecordItems.size(); i++) {
					ApprovalRecordItem approvalRecordItem = approvalRecordItems.get(i);
					if (userId.equals(approvalRecordItem.getUserId())
							&& activityId.equals(approvalRecordItem.getActivityId())
							&& approvalRecordItem.getGroup().equals(groupId)) {
						isExist = true;
						break;
					}

				}
			}

			if (isExist) {
				continue;
			}
			// Subprocess comments are detected by activity id text and do not advance index. index
			// starts at 0 for each source, and createApprovalRecordItems marks the record passed
			// with index 0 as submit.
			if (activityId != null && activityId.contains("CallActivity")) {// 子流程节点
				createCallActivityRecordItems(approvalRecordItems, comment);
			} else {
				createApprovalRecordItems(approvalRecordItems, comment, recordMap, source, index);
				index++;
			}
		}
		Map<Long, DynamicObject> taskMapping = new HashMap<>();
		if (!taskIds.isEmpty()) {
			DynamicObject[] taskObjects = BusinessDataServiceHelper.load(
					EntityNumberConstant.getHiTaskInstEntityNumber(), "id,handlestate",
					new QFilter[] { new QFilter("id", "in", taskIds) });
			if (taskObjects != null && taskObjects.length > 0) {
				for (DynamicObject task : taskObjects) {
					taskMapping.put(task.getLong("id"), task);
				}
			}
			if (!taskMapping.isEmpty()) {
				String approvalRecordItemTaskId = null;
				for (ApprovalRecordItem approvalRecordItem : approvalRecordItems) {
					if (null == approvalRecordItem) {
						continue;
					}
					approvalRecordItemTaskId = approvalRecordItem.getTaskId();
					if (WfUtils.isEmpty(approvalRecordItemTaskId)) {
						continue;
					}
					Long taskId = Long.valueOf(approvalRecordItemTaskId);
					// Items whose task is found take its stored handle state, overriding the value
					// copied from the comment.
					if (taskMapping.containsKey(taskId)) {
						approvalRecordItem.setHandleState(taskMapping.get(taskId).getString("handlestate"));
					}
				}
			}
		}

	}

	/**
	 * Sorts by the displayed time string, parsed with the user's date format or yyyy-MM-dd
	 * HH:mm:ss. List.sort is stable, so equal times keep query order; a time that fails to parse
	 * is logged and compares as equal.
	 */
	private void sortApprovalRecords(List<ApprovalRecordItem> approvalRecordItems) {
		// 优先使用用户日期格式
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat useSdf = WfUtils.getUserDateFormat(false);
		final SimpleDateFormat finalSdf = null == useSdf ? sdf : useSdf;

		approvalRecordItems.sort(new Comparator<IApprovalRecordItem>() {
			@Override
			public int compare(IApprovalRecordItem iApprovalRecordItemBefore,
					IApprovalRecordItem iApprovalRecordItemAfter) {

				String beforeRecord = iApprovalRecordItemBefore.getTime();
				String afterRecord = iApprovalRecordItemAfter.getTime();
				try {
					long beforeRecordTime = finalSdf.parse(beforeRecord).getTime();
					long afterRecordTime = finalSdf.parse(afterRecord).getTime();
					if (beforeRecordTime > afterRecordTime)
						return 1;
					else if (beforeRecordTime < afterRecordTime)
						return -1;
					else {
						return 0;
					}
				} catch (ParseException e) {
					logger.error(WfUtils.getExceptionStacktrace(e));
				}
				return 0;
			}
		});
	}

	/**
	 * Completed records: standard comments first, with third-party comments appended when enabled;
	 * only then are the two sources merged by time. Attachments are added last because they use
	 * the recordMap entries from both queries.
	 */
	private List<ApprovalRecordItem> getApprovaledItems(kd.bos.workflow.bpmn.model.Process process) {
		List<ApprovalRecordItem> approvalRecordItems = new ArrayList<ApprovalRecordItem>();
		Map<Long, ApprovalRecordItem> recordMap = new HashMap<Long, ApprovalRecordItem>();
		queryApprovalItems(approvalRecordItems, recordMap, "T_WF_HICOMMENT", "T_WF_HICOMMENT_L", "comment");
		Boolean showTrdApprovalRecord = WfConfigurationUtil.showTrdApprovalRecord();
		if (showTrdApprovalRecord) {
			queryApprovalItems(approvalRecordItems, recordMap, "T_WF_TRDHICOMMENT", "T_WF_TRDHICOMMENT_L",
					"thirdComment");
		}

		if (showTrdApprovalRecord && approvalRecordItems.size() > 0) {
			sortApprovalRecords(approvalRecordItems);
		}
		setAttachmentInfo(approvalRecordItems, recordMap);
		return approvalRecordItems;
	}

	/**
	 * Attaches uploaded files to items by comment id. Comment ids from recordMap are inlined into
	 * the SQL as an IN list. The instance filter and its parameter are added only together, when
	 * an instance id is known, so placeholders and parameters stay in step. Rows with user id 1
	 * are excluded and results come newest first.
	 */
	private void setAttachmentInfo(List<ApprovalRecordItem> approvalRecordItems,
			Map<Long, ApprovalRecordItem> recordMap) {
		if (approvalRecordItems.isEmpty()) {
			return;
		}
		if (recordMap.size() == 0) {
			return;
		}

		// 拼凑in条件
		String inCondition = getInCondition(recordMap.keySet());
		StringBuilder sql = new StringBuilder();
		sql.append("select a.furlid attachmentId, a.fcontentid commentId from t_wf_hiattachment a ");
		sql.append("left join t_wf_hiattachment_l b on b.fid = a.fid and b.flocaleid = ? ");
		sql.append("where a.fuserid != 1 and a.fcontentid in ").append(inCondition).append(' ');
		if (WfUtils.isNotEmpty(processInstanceId)) {
			sql.append("and  a.fprocinstid = ? ");
		}
		sql.append("order by a.fcreatedate desc");
		String lang = RequestContext.get().getLang().toString();
		Object[] params = new Object[] { lang, processInstanceId };
		if (WfUtils.isEmpty(processInstanceId)) {
			params = new Object[] { lang };
		}
		Map<String, RecordItemAttachmentInfo> recordAttachmentMap = new HashMap<>();
		Map<String, RecordItemAttachmentInfo> attIdRefCommentId = new HashMap<>();
		List<Long> allAttachmentIds = new ArrayList<>();
		RecordItemAttachmentInfo recordAttachmentInfo = null;
		try (final DataSet ds = DB.queryDataSet("getProcessAttachments", WfUtils.WFS, sql.toString(), params)) {
			final Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				final Row r = iter.next();
				String commentId = String.valueOf(r.get("commentId"));
				Long attachmentId = r.getLong("attachmentId");

				// Attachment ids are grouped per comment id, and each attachment id also points
				// back to its comment's holder so that the fetched details land on the right
				// comment.
				recordAttachmentInfo = recordAttachmentMap.get(commentId);
				if (null == recordAttachmentInfo) {
					recordAttachmentInfo = new RecordItemAttachmentInfo();
					recordAttachmentMap.put(commentId, recordAttachmentInfo);
				}
				allAttachmentIds.add(attachmentId);
				attIdRefCommentId.put(String.valueOf(attachmentId), recordAttachmentInfo);
				recordAttachmentInfo.getAttachmentIds().add(attachmentId);
			}
		}

		if (CollectionUtil.isNotEmpty(allAttachmentIds)) {
			List<ApprovalAttachmentInfo> approvalAttachments = CoordinateRecordUtil
					.getApprovalAttachments(allAttachmentIds);
			for (ApprovalAttachmentInfo attachment : approvalAttachments) {
				recordAttachmentInfo = attIdRefCommentId.get(attachment.getId());
				if (recordAttachmentInfo != null) {
					recordAttachmentInfo.getAttachments().add(attachment);
				}
			}

			for (ApprovalRecordItem approvalRecordItem : approvalRecordItems) {

				recordAttachmentInfo = recordAttachmentMap.get(approvalRecordItem.getCommentId());

				// state receives the comment's attachment ids as a string, alongside the
				// attachment details.
				if (recordAttachmentInfo != null && !recordAttachmentInfo.getAttachmentIds().isEmpty()) {
					approvalRecordItem.setState(recordAttachmentInfo.getStringIds());
					approvalRecordItem.setAttachments(recordAttachmentInfo.getAttachments());
				}
			}
		}
	}

	/**
	 * Joins ids into a parenthesised comma list; for example ids 3 and 7 give (3,7). The only
	 * caller returns early on an empty map, so the set is never empty here.
	 */
	private String getInCondition(Set<Long> keys) {
		int index = 0;
		int size = keys.size();
		StringBuilder sb = new StringBuilder("(");
		for (Long key : keys) {
			sb.append(key);
			if (index < size - 1) {
				sb.append(',');
			}
			index++;
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Completed subprocess record. A comment with a time shows the completed label and the approve
	 * decision; one without shows the default label. The item is kept only when the comment names
	 * a non-zero subprocess instance, whose id becomes the group and whose main process name
	 * becomes the message.
	 */
	private void createCallActivityRecordItems(List<ApprovalRecordItem> approvalRecordItems, CommentEntity comment) {
		Optional<CommentEntity> commentGetter = Optional.of(comment);
		ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
		String activityId = comment.getActivityId();
		approvalRecordItem.setActivityId(activityId);
		approvalRecordItem.setUserNameFormat(commentGetter.map(CommentEntity::getUserNameFormatter)
				.orElseGet(LocaleString::new).toString());
		Date time = comment.getTime();
		if (time != null) {
			approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
			Date userZoneDate = WfUtils.getUserZoneDate(time);
			approvalRecordItem.setFormatTime(userZoneDate.getTime());
			approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
			approvalRecordItem.setResult(WFMultiLangConstants.getSSCStateName2());
			approvalRecordItem.setDecisionType("approve");
		} else {
			approvalRecordItem.setResult(WFMultiLangConstants.getDefaultStateName());
		}

		String subProcessInstanceId = commentGetter.map(CommentEntity::getSubProcessInstanceId).orElseGet(() -> 0L)
				.toString();
		if (WfUtils.isNotEmpty(subProcessInstanceId) && !"0".equals(subProcessInstanceId)) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(Long.valueOf(subProcessInstanceId));
			approvalRecordItem.setMessage(bpmnModel.getMainProcess().getName());
			approvalRecordItem.setCallActivity(true);
			approvalRecordItem.setAddSignMsg(this.getAddSignMsg(activityId));
			approvalRecordItem.setHandleState("willApproval");
			approvalRecordItem.setNodeType(activityId);
			approvalRecordItem.setProcInstId(subProcessInstanceId);
			approvalRecordItem.setActivityName(comment.getActivityName() + " ");
			approvalRecordItem.setGroup(subProcessInstanceId);
			approvalRecordItems.add(approvalRecordItem);
		}
	}

	/**
	 * Reloads the current instance's model and reads the call activity's add-sign message for the
	 * request language; a missing element or message map gives an empty string. The element is
	 * cast to CallActivity, so the id must belong to one.
	 */
	private String getAddSignMsg(String activityId) {
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId);
		CallActivity callActivity = (CallActivity) bpmnModel.getFlowElement(activityId);
		return (callActivity == null || callActivity.getAddSignMsg() == null
				|| callActivity.getAddSignMsg().isEmpty()) ? ""
						: callActivity.getAddSignMsg().get(RequestContext.get().getLang().toString());
	}

	/**
	 * Maps one standard or third-party comment to an item and registers it in recordMap by comment
	 * id. Coordination comments give no item. A comment for a parent task held in groups sets the
	 * group decision type on that group's items built so far that have a decision type, and for
	 * Yunzhijia nodes adds no row of its own.
	 */
	private void createApprovalRecordItems(List<ApprovalRecordItem> approvalRecordItems, CommentEntity comment,
			Map<Long, ApprovalRecordItem> recordMap, String source, int index) {
		Optional<CommentEntity> commentGetter = Optional.of(comment);
		Long userId = null;
		String userName = null;
		String type = comment.getType();

		String taskId = commentGetter.map(Comment::getTaskId).orElseGet(() -> 0L).toString();
		if (ApprovalRecordCmd.COORDINATE.equals(type)) {
			return;
		}

		ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
		String activityid = comment.getActivityId();
		// Runs when this comment's task is a parent recorded earlier; the id is removed, so this
		// happens once per parent.
		if (WfUtils.isNotEmpty(taskId) && groups.contains(taskId)) {
			for (ApprovalRecordItem entity : approvalRecordItems) {
				if (taskId.equalsIgnoreCase(entity.getGroup()) && WfUtils.isNotEmpty(entity.getDecisionType())) {
					entity.setGroupDecisionType(comment.getDecisionType());
				}
			}
			groups.remove(taskId);
			if (activityid.contains("YunzhijiaTask")) {
				return;
			}
		}

		approvalRecordItem.setSource(source);
		approvalRecordItem.setCommentId(String.valueOf(commentGetter.map(Comment::getId).orElseGet(() -> 0L)));
		approvalRecordItem.setBizIdentifyKey(comment.getBizIdentifyKey());
		approvalRecordItem.setTaskId(commentGetter.map(Comment::getTaskId).orElseGet(() -> 0L).toString());
		approvalRecordItem.setProcInstId(WfUtils.isNotEmpty(processInstanceId) ? processInstanceId.toString() : "");
		approvalRecordItem.setProcDefId(WfUtils.isNotEmpty(procDefId) ? procDefId.toString() : "");
		approvalRecordItem.setEndType(endType);

		approvalRecordItem.setHandleState(comment.getHandleState());

		if (comment instanceof CommentEntityImpl) {
			approvalRecordItem.setAvatar(((CommentEntityImpl) comment).getAvatar());
		}

		// Rich text, when present, replaces the plain message.
		String richTextMessage = comment.getRichTextMessage();
		if (WfUtils.isNotEmpty(richTextMessage)) {
			approvalRecordItem.setMessage(richTextMessage);
		} else {
			approvalRecordItem.setMessage(comment.getMessage());
		}

		String signature = comment.getSignature();
		if (WfUtils.isNotEmpty(signature)) {
			approvalRecordItem.setSignature(signature);
		}

		approvalRecordItem.setBusinessKey(comment.getBusinessKey());
		approvalRecordItem.setEntityNumber(comment.getEntityNumber());
		approvalRecordItem.setResult(comment.getResultName());
		approvalRecordItem.setDecisionType(comment.getDecisionType());

		Date time = comment.getTime();
		if (time != null) {
			approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
			Date userZoneDate = WfUtils.getUserZoneDate(time);
			approvalRecordItem.setFormatTime(userZoneDate.getTime());
			approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
		}
		approvalRecordItem.setActivityId(comment.getActivityId());
		approvalRecordItem.setActivityName(comment.getActivityName());
		approvalRecordItem.setSubactivityname(comment.getSubactivityname());
		Long ownerId = commentGetter.map(CommentEntity::getOwnerId).orElseGet(() -> 0L);
		// Only positive owner ids are stored on the item.
		if (WfUtils.isNotEmpty(ownerId) && ownerId > 0) {
			approvalRecordItem.setOwnerId(ownerId);
		}
		userId = commentGetter.map(Comment::getUserId).orElseGet(() -> 0L);
		// 审批记录用户姓名格式化
		String userNameFormatter = commentGetter.map(CommentEntity::getUserNameFormatter).orElseGet(LocaleString::new)
				.toString();
		approvalRecordItem.setUserNameFormat(userNameFormatter);
		userName = ParticipantHelper.getUserName(comment.getAssignee(), userNameFormatter);
		ILocaleString assignorNameFormat = ParticipantHelper.getUserNameFormatByHiIdent(Context.getCommandContext(),
				ownerId, Long.valueOf(taskId));
		String assignorName = ParticipantHelper
				.getUserName(commentGetter.map(CommentEntity::getAssignorName).orElseGet(LocaleString::new).toString(),
						assignorNameFormat.getLocaleValue());
		// Delegation: an owner with an assignor name that differs from the assignee name marks the
		// item delegated and combines both names in replace form.
		if (!WfUtils.isEmpty(ownerId) && !WfUtils.isEmpty(assignorName) && !assignorName.equals(userName)) {
			approvalRecordItem.setDelegate(true);
			userName = TaskDelegateUtil.getDelegateAssigneeName(assignorName, userName, "replace");
		}

		if (WfUtils.isNotEmpty(userId) && userId > 0) {
			approvalRecordItem.setUserStr(userId + "");
		}
		approvalRecordItem.setUserId(userId);
		approvalRecordItem.setAssignee(userName);
		// 首条记录及提交、保存记录标记为提交
		if (0 == index || "submit".equals(comment.getResultNumber()) || "save".equals(comment.getResultNumber())) {
			approvalRecordItem.setGroupDecisionType("submit");
		}
		String parentTaskId = comment.getGroupId();
		// Group choice: Yunzhijia sub-tasks group under their parent and wait. RPA records group
		// under the parent or, without one, under their own comment id. Others use the comment's
		// group id, else the task id, else a fresh global id. Example: task id 0 with no group id
		// gets a new id, so the record forms a group of its own.
		if (WfUtils.isNotEmpty(parentTaskId) && activityid.contains("YunzhijiaTask")) {
			approvalRecordItem.setGroup(parentTaskId);
			approvalRecordItem.setGroupDecisionType("wait");
			// Only a true sub-task registers its parent in groups.
			if (!taskId.equals(parentTaskId)) {
				groups.add(parentTaskId);
			}
		} else if (activityid.contains("RPATask")) {// RPA任务处理
			if (WfUtils.isEmpty(parentTaskId) || "0".equals(parentTaskId)) {
				approvalRecordItem.setGroup(approvalRecordItem.getCommentId());
			} else {
				approvalRecordItem.setGroup(parentTaskId);
			}
			approvalRecordItem.setLinks(RPAUtil.createViewLogLink(parentTaskId));// 历史审批记录中设置查询执行日志
			approvalRecordItem.setAvatar(RPAUtil.getRPAApprovalRecordAvatar());// 设置头像
		} else {
			String groupId = comment.getGroupId();
			if (WfUtils.isEmpty(groupId)) {
				if ("0".equals(taskId)) {
					approvalRecordItem.setGroup(String.valueOf(DBServiceHelper.genGlobalLongId()));
				} else {
					approvalRecordItem.setGroup(taskId);
				}
			} else {
				approvalRecordItem.setGroup(groupId);
			}
		}

		// 设置终端类型
		approvalRecordItem.setTerminalWay(comment.getTerminalWay());

		approvalRecordItems.add(approvalRecordItem);
		// Third-party items default their handle state and decision to approve and use the
		// activity id as node type; standard items use the comment category.
		if ("thirdComment".equals(source)) {
			if (WfUtils.isEmpty(approvalRecordItem.getHandleState())) {
				approvalRecordItem.setHandleState("approve");
			}
			if (WfUtils.isEmpty(approvalRecordItem.getDecisionType())) {
				approvalRecordItem.setDecisionType("approve");
			}
			approvalRecordItem.setNodeType(comment.getActivityId());
		} else {
			approvalRecordItem.setNodeType(comment.getCategory());
		}
		recordMap.put(comment.getId(), approvalRecordItem);
	}

	/**
	 * Builds items for the open tasks of this instance from one SQL over tasks and their
	 * participants, with names in the request language, ordered by creation time then participant
	 * id. Rows with a delegate id only record trustees, and coordination rows are skipped. The
	 * method also adds top-level task ids to groups and can remove completed items of a
	 * back-to-back group from approvalRecordList.
	 */
	private List<ApprovalRecordItem> getCurrentApprovalItems(List<ApprovalRecordItem> approvalRecordList,
			kd.bos.workflow.bpmn.model.Process process) {
		String lang = RequestContext.get().getLang().toString();
		List<ApprovalRecordItem> currentRecordItems = new ArrayList<ApprovalRecordItem>();
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNumber = "wf_task";
		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
				"fname", "activityName", "name");
		String subActivityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias,
				multiLangTableAlias, "fsubactivityname", "subactivityname", "subactivityname");
		String usernameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "fusername", "username",
				"username");
		String userNameFormatterSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "fusernameformatter",
				"fusernameformatter", "usernameformatter");
		String trusteeNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "ftrustname", TRUSTNAME,
				TRUSTNAME);
		String trusteeNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "ftrustnameformat",
				TRUSTNAMEFORMAT, TRUSTNAMEFORMAT);
		StringBuilder sql = new StringBuilder();
		sql.append(
				"select c.fownerid owerId,c.fid participantId, c.fdelegateid delegateid, a.ftaskdefid actid,a.fid taskid,a.fparenttaskid parentTaskId,a.fbusinesskey businesskey,a.fentitynumber entitynumber,");
		sql.append(userNameFormatterSQL).append(",a.fcategory category,").append(subActivityNameSQL)
				.append(",a.fhandlestate state,").append(activityNameSQL);
		sql.append(",c.ftype type,c.fownerid ownerid,c.fuserid userid,c.fispublic ispublic,a.fcreatedate createdate,a.fyzjgroupid backtoback,a.fstarterid starterid,");
		sql.append(usernameSQL).append(',').append(trusteeNameSQL).append(',').append(trusteeNameFormatSQL);
		sql.append(" from t_wf_task a left join t_wf_task_l b on a.fid = b.fid and b.flocaleid = ? ");
		sql.append("left join t_wf_participant c on a.fid = c.ftaskid left join t_wf_participant_l d on c.fid = d.fid and d.flocaleid = ? ");
		sql.append("where a.fprocinstid = ? ORDER BY createdate asc,participantId asc");
		// Both language joins use the request language; the instance id is the last parameter.
		Object[] params = new Object[] { lang, lang, processInstanceId };
		try (final DataSet ds = DB.queryDataSet("ApprovalRecord.t_wf_execution.queryExecutionInfo", DBRoute.workflow,
				sql.toString(), params)) {
			Map<Long, List<Long>> clientAndTrusteeMap = new HashMap<>();
			Iterator<Row> iter = ds.iterator();
			Long userId = null;
			String userName = null;
			CommandContext commandContext = Context.getCommandContext();
			while (iter.hasNext()) {
				Row r = iter.next();
				// Delegate rows map the participant owner id to the row's user id; they yield no
				// item and are used after the loop for trustee open ids.
				if (WfUtils.isNotEmpty(r.getLong("delegateid"))) {// 委托任务存在委托任务和非委托任务
					List<Long> trusteeList = clientAndTrusteeMap.get(r.getLong("owerId"));
					if (trusteeList == null || trusteeList.isEmpty()) {
						trusteeList = new ArrayList<Long>();
						trusteeList.add(r.getLong("userId"));
						clientAndTrusteeMap.put(r.getLong("owerId"), trusteeList);
					} else {
						trusteeList.add(r.getLong("userId"));
					}
					continue;
				}

				String taskId = r.get(TASKID).toString();

				if (ApprovalRecordCmd.COORDINATE.equals(r.getString("type"))) {
					continue;
				}

				String userNameFormatter = r.getString(FUSERNAMEFORMATTER);

				userName = ParticipantHelper.getUserName(r.getString(USERNAME), userNameFormatter);
				String parentTaskId = r.get("parentTaskId").toString();
				String actid = r.getString(ACTID);
				userId = r.getLong("userId");
				// Top-level tasks are recorded in groups; a top-level Yunzhijia task contains its
				// sub-tasks and yields no row itself.
				if ("0".equals(parentTaskId)) {
					groups.add(taskId);
					if (actid.contains("YunzhijiaTask")) {
						continue;
					}
				}

				// Back-to-back tasks: rows for other users are hidden, and for the current user
				// the completed items of the same parent group are removed, so the open row takes
				// their place.
				if (BACKTOBAKCK.equals(r.getString("backtoback")) && WfUtils.isNotEmpty(parentTaskId)) {
					if (WfUtils.isNotEmpty(userId) && !this.currentUserId.equals(userId.toString())) {
						continue;
					}
					ApprovalRecordCmd.this.removeApprovaledByGroupId(approvalRecordList, parentTaskId);

				}
				ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();

				String trusteeName = ParticipantHelper.getUserName(r.getString(TRUSTNAME),
						r.getString(TRUSTNAMEFORMAT));
				// A trustee name marks the item delegated, and the shown name combines client and
				// trustee in entrust form.
				if (!WfUtils.isEmpty(trusteeName)) {
					approvalRecordItem.setDelegate(true);
					// 这里增加显示委托
					userName = TaskDelegateUtil.getDelegateAssigneeName(userName, trusteeName, "entrust");
				}
				// Open Yunzhijia sub-tasks share their parent's group, matching how completed
				// sub-task comments are grouped.
				if (actid.contains("YunzhijiaTask") && !"0".equals(parentTaskId)) {
					approvalRecordItem.setGroup(parentTaskId);
				} else {
					approvalRecordItem.setGroup(taskId);
				}
				String category = r.getString("category");
				approvalRecordItem.setNodeType(category);
				approvalRecordItem.setSource("comment");
				approvalRecordItem.setScene("approvalRecord");
				approvalRecordItem.setArtificialNode(BpmnModelUtil.instanceofUserTaskOnly(category));
				approvalRecordItem.setTaskId(taskId);
				approvalRecordItem.setProcInstId(WfUtils.isNotEmpty(processInstanceId) ? processInstanceId.toString() : "");
				approvalRecordItem.setProcDefId(WfUtils.isNotEmpty(procDefId) ? procDefId.toString() : "");
				approvalRecordItem.setActivityName(r.getString("activityName"));
				approvalRecordItem.setGroupDecisionType("wait");

				approvalRecordItem.setBusinessKey(r.getString("businessKey"));
				approvalRecordItem.setEntityNumber(r.getString("entityNumber"));
				// 挂起待审核 手动挂起
				DurationDetailEntityManager durationManager = commandContext.getDurationDetailEntityManager();
				Long durations = durationManager.getManualSuspendDurationsCountByTaskId(Long.valueOf(taskId));
				// Any recorded manual suspension duration overrides the task state with the
				// manually suspended label and decision type. Otherwise the stored state is shown,
				// and SSC nodes, matched by task definition id, show a pending-assignment result.
				if (durations > 0) {
					String state = getState(MANUALSUSPENDED);
					approvalRecordItem.setState(state);
					approvalRecordItem.setResult(" " + state);
					approvalRecordItem.setHandleState(MANUALSUSPENDED);
					approvalRecordItem.setGroupDecisionType(MANUALSUSPENDED);
				} else {
					approvalRecordItem.setState(getState(r.getString(STATE)));
					approvalRecordItem.setResult(" " + getState(r.getString(STATE)));
					approvalRecordItem.setHandleState(r.getString(STATE));

					if (WfUtils.isNotEmpty(actid) && actid.toLowerCase().contains(SSCAPPROVE)) {
						approvalRecordItem.setResult(
								ResManager.loadKDString(" 待分配", "ApprovalRecordCmd_5", "bos-wf-engine", new Object[0]));
					}
				}

				approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(r.getDate("createDate")));
				approvalRecordItem.setActivityId(r.getString(ACTID));
				approvalRecordItem.setSubactivityname(" " + r.getString(SUBACTIVITYNAME));
				if (WfUtils.isNotEmpty(userId)) {
					approvalRecordItem.setUserId(userId);
					approvalRecordItem.setUserStr(userId + "");
				}
				approvalRecordItem.setUserNameFormat(userNameFormatter);
				approvalRecordItem.setAssignee(userName);
				Long ownerId = r.getLong("ownerId");
				if (WfUtils.isNotEmpty(ownerId)) {
					approvalRecordItem.setOwnerId(ownerId);
				}

				// For user tasks, the business identify key comes from the model node rather than
				// the row.
				if (process != null && WfUtils.isNotEmpty(approvalRecordItem.getActivityId())) {
					FlowElement elem = process.getFlowElement(approvalRecordItem.getActivityId());
					if (elem instanceof UserTask) {
						approvalRecordItem.setBizIdentifyKey(((UserTask) elem).getBizIdentifyKey());
					}
				}

				currentRecordItems.add(approvalRecordItem);
			}
			// Trustees recorded under each item's user id are loaded from bos_user in one query,
			// and each delegated item gets the non-empty open ids of its trustees.
			List<Long> allTrusteeList = new ArrayList<>();
			for (ApprovalRecordItem currentRecordItem : currentRecordItems) {
				if (clientAndTrusteeMap.get(currentRecordItem.getUserId()) != null
						&& !clientAndTrusteeMap.get(currentRecordItem.getUserId()).isEmpty())
					allTrusteeList.addAll(clientAndTrusteeMap.get(currentRecordItem.getUserId()));
			}
			QFilter filter = new QFilter("id", "in", allTrusteeList);
			QFilter[] qFilters = { filter };
			String fields = "useropenid,id";
			DynamicObject[] dynObjs = BusinessDataServiceHelper.load("bos_user", fields, qFilters);
			Map<Long, String> userIdAndUserOpenIdMap = new HashMap<>(dynObjs.length);
			for (DynamicObject dynObj : dynObjs) {
				userIdAndUserOpenIdMap.put(dynObj.getLong("id"), dynObj.getString("useropenid"));
			}
			for (ApprovalRecordItem currentRecordItem : currentRecordItems) {
				if (!currentRecordItem.isDelegate()) {
					continue;
				}
				List<Long> trusteeList = clientAndTrusteeMap.get(currentRecordItem.getUserId());
				List<String> trusteeOpenIds = new ArrayList<>(10);
				if (trusteeList != null && !trusteeList.isEmpty()) {
					for (Long trusteeId : trusteeList) {
						if (WfUtils.isNotEmpty(userIdAndUserOpenIdMap.get(trusteeId)))
							trusteeOpenIds.add(userIdAndUserOpenIdMap.get(trusteeId));
					}
				}
				currentRecordItem.setTrusteeOpenIds(trusteeOpenIds);
			}
		}
		return currentRecordItems;
	}

	/**
	 * Walks backwards so that removing an element does not shift the ones still to be visited.
	 */
	private void removeApprovaledByGroupId(List<ApprovalRecordItem> approvalRecordList, String parentTaskId) {
		for (int i = approvalRecordList.size() - 1; i >= 0; i--) {
			if (parentTaskId.equals(approvalRecordList.get(i).getGroup())) {
				approvalRecordList.remove(i);
			}
		}
	}

	/**
	 * Maps a state code to its localized label. suspended and manualSuspended match
	 * case-sensitively, the others ignore case, and an unknown code, including null, is returned
	 * unchanged.
	 */
	private String getState(String state) {
		if ("dismissed".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("被驳回", "ApprovalRecordCmd_6", "bos-wf-engine", new Object[0]);
		}
		if ("willApproval".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("待审核", "ApprovalRecordCmd_7", "bos-wf-engine", new Object[0]);
		}
		if ("willHandled".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("待处理", "ApprovalRecordCmd_8", "bos-wf-engine", new Object[0]);
		}
		if ("freeze".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("已冻结", "ApprovalRecordCmd_9", "bos-wf-engine", new Object[0]);
		}
		if ("approved".equalsIgnoreCase(state)) {
			return ResManager.loadKDString("已审核", "ApprovalRecordCmd_10", "bos-wf-engine", new Object[0]);
		}
		if ("suspended".equals(state)) {
			return ResManager.loadKDString("已挂起", "ApprovalRecordCmd_11", "bos-wf-engine", new Object[0]);
		}
		if (MANUALSUSPENDED.equals(state)) {
			return ResManager.loadKDString("已手动挂起", "ApprovalRecordCmd_12", "bos-wf-engine", new Object[0]);
		}
		return state;
	}

	/**
	 * Memoized per task and user; for example task 101 and user 5 share the key 101,5. Both ids
	 * must parse as longs on the first lookup of a pair.
	 */
	public boolean getShowCoordinate(String taskId, String userId) {
		String key = taskId + ',' + userId;
		Object object = this.showCoordinates.get(key);
		if (object == null) {
			object = CoordinateRecordUtil.isShowCoordinate(Long.parseLong(taskId), Long.parseLong(userId));
			this.showCoordinates.put(key, object);
		}
		return (Boolean) object;
	}

}
