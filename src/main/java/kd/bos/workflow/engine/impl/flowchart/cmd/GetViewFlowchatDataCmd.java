/*
 * Builds the data for viewing a process instance's flowchart from its history. Activity history,
 * the BPMN model, comments and hang-up node IDs are loaded into a GraphCodecContext, and each node
 * is sorted as traversed, current, canceled or skipped. The model is then encoded as mxGraph XML
 * and returned in a map with the current cell, a timestamp, the flow type and tips. Order matters:
 * comments are collected before initContext reads the comment map, and the context exists before
 * its configuration is set. Protected methods are hooks that subclasses can override.
 */
package kd.bos.workflow.engine.impl.flowchart.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecContext;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.SimpleUserInfo;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.GetParticipantSettingCommentsByProcInstId;
import kd.bos.workflow.engine.impl.cmd.GetProcessHangUpNodeIdsCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessManualHangUpNodeIdsCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetHistoricActivityInstanceCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 *
 * 查看流程的时候，由于流程通常已结束，因此采用这个获取查看数据的命令
 *
 */
public class GetViewFlowchatDataCmd implements Command<Map<String, Object>> {

	private static Log log = LogFactory.getLog(GetViewFlowchatDataCmd.class);

	public static final String GRAPHXML = "graph_xml";// XML数据
	public static final String FLOWTYPE = "flowType";// 流程类型
	public static final String TIME = "time";// 时间
	public static final String TIPS = "tips";// 流程实例提示信息

	/**
	 * Rebuilt on each getFlowchartInitData call from the model, then filled step by step by the
	 * later calls in that method.
	 */
	protected GraphCodecContext context; // 编码解码上下文
	protected HistoricProcessInstanceEntity hisProcInst; // 历史流程实例
	/**
	 * Filled in step 1 of getFlowchartInitData and read by initContext. It groups each activity's
	 * instances in history order.
	 */
	protected List<HistoricActivityInstanceEntity> hisActInstEntities; // 历史活动列表

	protected BpmnModel bpmnModel;// xml对象
	protected String workflowType;// 流程类型
	protected Long procInstId;

	/**
	 * A null instance leaves procInstId null, so execute returns null without touching the
	 * database.
	 */
	public GetViewFlowchatDataCmd(HistoricProcessInstanceEntity hisProcInst) {
		this.hisProcInst = hisProcInst;
		if (hisProcInst != null) {
			procInstId = hisProcInst.getProcessInstanceId();
			workflowType = hisProcInst.getProcessType();
		}
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		// Without a process instance ID no history can be looked up, so the result is null rather
		// than an empty map.
		if (WfUtils.isNotEmpty(procInstId)) {
			return getFlowchartInitData(procInstId);
		}
		return null;
	}

	/**
	 * 获取流程图数据
	 */
	public Map<String, Object> getFlowchartInitData(Long procInstId) {

		// 归档数据
		ArchiveRoute archiveRoute = ArchiveRoute.get();
		log.debug(String.format("ViewWorkflow_ArchiveRoute[%s]", archiveRoute == null ? "null" : archiveRoute.toString()));

		/**
		 * 1.获取历史活动实例
		 */
		hisActInstEntities = new GetHistoricActivityInstanceCmd(procInstId).execute(Context.getCommandContext());
		// No activity history means nothing can be drawn, so the method falls through and returns
		// null.
		if (hisActInstEntities != null && !hisActInstEntities.isEmpty()) {

			/**
			 * 2.获取bpmnModel
			 */
			if (bpmnModel == null) {
				// The model is loaded only when it is not already set, so a model assigned
				// beforehand (for example by a subclass) is kept.
				bpmnModel = new GetBpmnModelCmd(null, procInstId).execute(Context.getCommandContext());
			}
			context = new GraphCodecContext(bpmnModel);

			/**
			 * 3.设置上下文配置
			 */
			setContextConfig();

			/**
			 * 4.设置流程实例ID
			 */
			context.setProcInstId(procInstId);

			// 获取意见信息
			collectComments();

			// 设置挂起的节点ID
			context.setHangupNodeIds(new GetProcessHangUpNodeIdsCmd(procInstId).execute(Context.getCommandContext()));
			// 设置手工挂起的节点ID
			context.setManualHangUpNodeIds(new GetProcessManualHangUpNodeIdsCmd(procInstId).execute(Context.getCommandContext()));

			// 返回初始化数据
			return getInitData();
		}
		return null;
	}

	private void collectComments() {
		CommandContext commandContext = Context.getCommandContext();
		// The selected fields are extended with richTextMessage. Ordering by id ascending is what
		// lets getLatestActComment keep the newest comment per activity by plain overwriting.
		List<CommentEntity> comments = new GetParticipantSettingCommentsByProcInstId(procInstId,
				commandContext.getCommentEntityManager().getSelectFields() + "," + "richTextMessage",
				"id asc").execute(commandContext);
		context.setCommentList(comments);
		// Must run after setCommentList, because getLatestActComment reads the list back from the
		// context.
		context.setCommentMap(getLatestActComment(procInstId));// 获得每个环节最新一条意见
	}

	/**
	 * 设置上下文配置，在设计态和查看态配置有差异
	 */
	protected void setContextConfig() {
		// View mode with the grid disabled; this is the part a design-time subclass would change.
		context.setViewFlowchart(true);
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("gridEnabled", false);
		context.setConfig(config);
	}

	/**
	 * 获取initData对象
	 */
	private Map<String, Object> getInitData() {
		Map<String, Object> result = new HashMap<>();
		// Must run before the conversion below, because the node, edge and current-node sets it
		// fills drive how the graph is encoded.
		initContext();

		Node node = GraphCodecUtils.convertBpmnModelToNode(bpmnModel, context);

		/**
		 * mxgraph 前端无法在分离节点时调整线的位置，故此处在转换xml时对线ID顺序进行调整，使线在节点之下
		 */
		adjustNode(node);

		// 节点信息
		result.put(GRAPHXML, node.asXML());

		// 当前所在节点
		if (!context.getCurrentNodeIds().isEmpty()) {
			// Only one cell is reported. With several current nodes, the set's iteration order
			// decides which one.
			result.put("currentCellId", context.getCurrentNodeIds().iterator().next());
		}
		result.put(TIME, String.valueOf(WfUtils.now().getTime()));
		result.put(FLOWTYPE, workflowType);

		result.put(TIPS, context.getOtherInfo(TIPS));

		return result;
	}

	protected void adjustNode(Node node) {
		// 调整线顺序
		adjustFlowSequence(node, context.getTraversedEdgeIds());
	}

	/**
	 * 初始化上下文信息
	 */
	protected void initContext() {
		// Three local maps drive this method. entityMap groups the instances of each activity,
		// skipNodeActMap holds candidate skipped nodes, and actExecTypeMap keeps the execution
		// type of the last instance seen for each activity, since put overwrites. For example,
		// instances typed "skip" then "cancel" leave "cancel".
		CommentEntity comment = null;
		Map<String, List<HistoricActivityInstanceEntity>> entityMap = new HashMap<>();
		int endEventCount = 0;
		int finishEndEvent = 0;
		Map<String, HistoricActivityInstanceEntity> skipNodeActMap = new HashMap<>(16);// 流程实例所有执行节点
		Map<String, String> actExecTypeMap = new HashMap<>(1);// 节点ID->执行方式
		List<HistoricActivityInstanceEntity> actInsts = null;
		boolean isEnded = hisProcInst.getEndTime() != null;// 是否已结束

		for (HistoricActivityInstanceEntity entity : hisActInstEntities) {

			String actType = entity.getActivityType();
			String actId = entity.getActivityId();

			actInsts = entityMap.get(actId);
			if (actInsts == null) {
				actInsts = new ArrayList<>();
				entityMap.put(actId, actInsts);
			}
			actInsts.add(entity);

			actExecTypeMap.put(actId, entity.getExecutionType());

			if ("SequenceFlow".equals(actType)) {// 连线
				context.getTraversedEdgeIds().add(actId);
			} else {// 节点
				// An unfinished node with no assignee counts as current. Every other node,
				// finished or assigned, counts as traversed and may be recorded as skipped.
				if (entity.getEndTime() == null && WfUtils.isEmpty(entity.getAssigneeId())) {
					// 当前处理节点，这些节点一般处于挂起状态
					context.getCurrentNodeIds().add(actId);
				}else{// 已经执行过的节点
					context.getTraversedNodeIds().add(actId);
					// 收集流程实例的所有执行节点
					gatherSkipNodes(entity, context.getCurrentNodeIds(), skipNodeActMap);
				}
			}

			// Counts end events and finished end events. These two numbers and the instance end
			// time decide below whether current nodes are cleared.
			if ("EndNoneEvent".equals(actType) || "EndTerminateEvent".equals(actType)) {
				endEventCount++;
				if (entity.getEndTime() != null) {
					finishEndEvent++;
				}
			}

			comment = context.getCommentMap().get(actId);
			// The comment object held in the context's map is changed in place, so the drawn
			// comment shows the activity's assignee. The assignee is copied only when it is
			// non-empty.
			if (comment != null && entity.getEndTime() != null && WfUtils.isEmpty(comment.getAssignee())) {// 引擎意见执行人为当前登录人时，需用流程实例的执行人
				ILocaleString assignee = entity.getAssignee();
				if (assignee != null && !WfUtils.isEmpty(assignee.toString())) {
					comment.setAssignee(entity.getAssignee());
				}
			}
		}

		// Every node gathered as skipped or jumped is marked here. The loop below then takes back
		// the nodes whose last execution was ordinary.
		context.getSkipNodeIds().addAll(skipNodeActMap.keySet());// 添加所有执行节点

		HistoricActivityInstanceEntity entity = null;
		List<HistoricActivityInstanceEntity> actEntities = null;
		for (Map.Entry<String, String> entry : actExecTypeMap.entrySet()) {

			final String actId = entry.getKey();
			final String execType = entry.getValue();

			// 撤回
			if ("cancel".equals(execType)) {
				// A canceled node uses its first instance. It leaves the traversed set, joins the
				// canceled set and loses its comment. It also skips removeSkipNodeIds, so any skip
				// mark stays.
				actEntities = entityMap.get(actId);
				entity = actEntities.get(0);

				context.getTraversedNodeIds().remove(entity.getActivityId());
				context.getCanceledNodeIds().add(entity.getActivityId()); // 记录撤回的节点ID
				context.getCommentMap().remove(entity.getActivityId());
				continue;
			}

			// 跳转、跳过
			if ("skip".equals(execType) || "jump".equals(execType)) {
				continue;
			}

			// Reached only when the last execution type is neither cancel, skip nor jump. The
			// latest instance can then clear the node's skip mark.
			actEntities = entityMap.get(actId);

			// 取最新一次执行的活动实例
			entity = actEntities.get(actEntities.size() - 1);
			removeSkipNodeIds(context, entity, skipNodeActMap);
		}

		// 判断流程是否结束 1.流程结束事件执行完；2.流程实例结束（流程中有并行网关的情况）
		if (finishEndEvent > 0 && (finishEndEvent == endEventCount) && isEnded) {
			// Reached only when at least one end event finished, every end event seen finished,
			// and the instance has an end time. With two end events and one finished, 1 != 2, so
			// current users and tasks are still computed.
			context.getCurrentNodeIds().clear();
		} else {
			context.setCurrentNodeUsersMap(getCurrentNodeUsersMap(context.getCurrentNodeIds(), entityMap));
			context.setCurrentNodeTaskMap(getCurrentNodeTaskMap(context.getCurrentNodeIds(), entityMap));
		}
	}

	/**
	 * Sequence flows are never unmarked. For the special task type, the mark is removed only when
	 * the recorded skipped instance has a parent task ID that differs from the latest instance's.
	 * Every other node type is simply unmarked.
	 */
	private void removeSkipNodeIds(GraphCodecContext context, HistoricActivityInstanceEntity entity, Map<String, HistoricActivityInstanceEntity> skipNodeActMap) {
		String actType = entity.getActivityType();
		if ("SequenceFlow".equals(actType)) {
			return;
		}
		if ("YunzhijiaTask".equals(actType)) {// 云之家加签节点特殊处理
			HistoricActivityInstanceEntity skippedAct = skipNodeActMap.get(entity.getActivityId());
			if (skippedAct == null) {
				return;
			}
			if (skippedAct.getParentTaskId() != null && !skippedAct.getParentTaskId().equals(entity.getParentTaskId())) {
				context.getSkipNodeIds().remove(entity.getActivityId());
				return;
			}
		} else {
			context.getSkipNodeIds().remove(entity.getActivityId());
		}

	}

	/**
	 * 获取当前节点下对应的任务ID。
	 */
	private Map<String, Long> getCurrentNodeTaskMap(Set<String> currentNodeIds, Map<String, List<HistoricActivityInstanceEntity>> entityMap) {

		// Each current node's activity ID maps to its parent task ID, or to its own task ID when
		// the parent is empty. With several instances, the last one in history order wins.
		Map<String, Long> map = new HashMap<>();
		if (currentNodeIds == null || currentNodeIds.isEmpty()) {
			return map;
		}

		List<HistoricActivityInstanceEntity> entities = null;
		for (String nodeId : currentNodeIds) {
			entities = entityMap.get(nodeId);
			for (HistoricActivityInstanceEntity entity : entities) {
				// currentNodeIds come only from keys already put in entityMap, so the lookup of
				// entities finds a list.
				map.put(entity.getActivityId(), WfUtils.isNotEmpty(entity.getParentTaskId()) ? entity.getParentTaskId() : entity.getTaskId());
			}
		}

		return map;
	}

	/**
	 * 获取当前节点与对应的执行人ID。<br>
	 */
	private Map<String, List<SimpleUserInfo>> getCurrentNodeUsersMap(Set<String> currentNodeIds, Map<String, List<HistoricActivityInstanceEntity>> entityMap) {

		// The map goes from activity ID to participant users, read from t_wf_participant for the
		// tasks of the current nodes. Each row is mapped back to its activity through the task ID.
		Map<String, List<SimpleUserInfo>> map = new HashMap<>();

		if (currentNodeIds == null || currentNodeIds.isEmpty()) {
			return map;
		}

		Map<Long, String> relation = new HashMap<>();// 任务ID-当前节点ID关系
		StringBuilder taskIds = new StringBuilder();
		List<HistoricActivityInstanceEntity> entities = null;
		for (String nodeId : currentNodeIds) {
			entities = entityMap.get(nodeId);
			for (HistoricActivityInstanceEntity entity : entities) {
				relation.put(entity.getTaskId(), entity.getActivityId());
				taskIds.append(entity.getTaskId()).append(",");
			}
		}
		// Removes the trailing comma. For example, tasks 11 and 12 build "11,12," and leave
		// "11,12" for the IN list below.
		if (taskIds.length() > 1) {
			taskIds.deleteCharAt(taskIds.length() - 1);
		}

		// 当前环节审批人信息
		//wf_participant 查询未处理
		kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
		String lang = RequestContext.get().getLang().toString();

		String userNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "p", "pl", "fusername", "name", "username");
		String userNameFormatSql = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "p", "pl", "fusernameformatter", "usernameformatter", "usernameformatter");
		String trustNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "p", "pl", "ftrustname", "trustname", "trustname");
		String trusteeNameFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "p", "pl", "ftrustnameformat", "trustnameformat", "trustnameformat");

		StringBuilder sql = new StringBuilder();
		sql.append("select p.fid,fuserid,fprocdefid,ftaskid,").append(userNameSQL).append(",").append(userNameFormatSql).append(",").append(trustNameSQL).append(",")
				.append(trusteeNameFormatSQL);
		sql.append(" from t_wf_participant p left join t_wf_participant_l pl on p.fid = pl.fid and pl.flocaleid = ? ");
		// Only rows with type "participant" (the second parameter) and fdelegateId 0 are read. The
		// first parameter, the request language, selects the localized names joined from pl.
		sql.append(String.format(" where ftype = ? and ftaskid in (%s) and p.fdelegateId = 0  order by fid asc", taskIds)); // 环节审批人

		Object[] params = { lang, "participant" };
		boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		// The DataSet is closed by try-with-resources even if building a user fails.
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
					userInfos = new ArrayList<>();
					map.put(actId, userInfos);
				}

				String displayInfo = null;
				if (process != null) {
					UserTask userTask = (UserTask) process.getFlowElement(actId);
					ParticipatantModel participantModel = userTask.getParticipant();
					if (participantModel != null) {
						displayInfo = participantModel.getDisplayInfo();
					}
				}

				String userNameFormatter = (String) row.get("usernameformatter");
				String userName = ParticipantHelper.getUserName(row.getString("name"), userNameFormatter);

				// When display settings are off and the node's participant model has no display
				// info, the raw name replaces the formatted one.
				if (!isDisplaySetting && WfUtils.isEmpty(displayInfo)) {// 又不是默认配置，displayInfo参数又为空，认为name不需要设置，采用用户账号展示。
					userName = row.getString("name");
				}
				String trustNameFormat = row.getString("trustnameformat");
				String trustName = ParticipantHelper.getUserName(row.getString("trustname"), trustNameFormat);
				if (!isDisplaySetting && WfUtils.isEmpty(displayInfo)) {// 又不是默认配置，displayInfo参数又为空，认为name不需要设置，采用用户账号展示。
					trustName = row.getString("trustname");
				}
				// A non-empty trust name is folded into the displayed name through
				// TaskDelegateUtil with the "entrust" type.
				if (!WfUtils.isEmpty(trustName)) {
					userName = TaskDelegateUtil.getDelegateAssigneeName(userName, trustName, "entrust");
				}

				userInfos.add(new SimpleUserInfo(userId, userName));
			}
		}

		return map;
	}

	private Map<String, CommentEntity> getLatestActComment(Long procInstId) {
		List<CommentEntity> comments = context.getCommentList();

		// Full-string pattern: one or more word characters, the type literal, then digits at the
		// end. An ID that starts directly with the literal does not match.
		String yzjTaskNumber = String.format("\\w+%s\\d+$", "YunzhijiaTask");// 云之家挂接到空节点时会带participant数字
		Map<String, CommentEntity> summaryComment = new HashMap<>(16);// 汇总节点，因为汇总节点会带父节点信息

		// Comments arrive in ascending id order, so each put overwrites and leaves the newest
		// comment per activity.
		Map<String, CommentEntity> latestActComment = new HashMap<>(comments.size());
		for (CommentEntity comment : comments) {
			String activityId = comment.getActivityId();
			latestActComment.put(activityId, comment);

			// A summary comment has an empty user ID and an activity ID that matches the pattern.
			// The newest such comment per activity is kept.
			if (WfUtils.isEmpty(comment.getUserId()) && activityId.matches(yzjTaskNumber)) {// 汇总节点AssigneeId为空
				summaryComment.put(activityId, comment);
			}
		}

		// 汇总意见覆盖同节点的最新意见
		if (!summaryComment.isEmpty()) {
			// Put back after the main pass, so for these activities a summary comment wins over
			// any newer ordinary comment on the same activity.
			for (Map.Entry<String, CommentEntity> entry : summaryComment.entrySet()) {
				latestActComment.put(entry.getKey(), entry.getValue());
			}
		}

		return latestActComment;
	}

	/**
	 * 收集流程实例的所有执行节点。<br>
	 * <p>
	 * 1.当前处理的节点不属于执行节点
	 * </p>
	 * <p>
	 * 2.第一个用户任务不属于执行节点
	 * </p>
	 * <p>
	 * 3.执行节点条件有：所有“跳过”节点或所有执行方式为“跳转”的节点
	 * </p>
	 */
	protected void gatherSkipNodes(HistoricActivityInstanceEntity entity, Set<String> currentNodeIds, Map<String, HistoricActivityInstanceEntity> skipNodeActMap) {
		String actId = entity.getActivityId();

		// Current nodes are never recorded as skipped. This also depends on initContext adding a
		// node to currentNodeIds before reaching here for later instances.
		if (currentNodeIds.contains(actId)) {
			// 1.当前处理的节点不属于执行节点
			return;
		}

		// 2.第一个用户任务不属于执行节点
		boolean isFirstUserTask = false;
		// The first user tasks are looked up again on every call and compared by ID. A match stops
		// that node from being recorded as skipped.
		List<UserTask> firstUserTasks = BpmnModelUtil.getFirstUserTasks(bpmnModel.getMainProcess());
		for (UserTask firstUserTask : firstUserTasks) {
			if (actId.equals(firstUserTask.getId())) {
				isFirstUserTask = true;
				break;
			}
		}

		// 3.执行节点条件
		addSkipNode(entity, skipNodeActMap, actId, isFirstUserTask);

	}

	/**
	 * Records the instance only when its execution type is "skip" or "jump" and it is not a first
	 * user task. A later instance of the same activity replaces an earlier one.
	 */
	protected void addSkipNode(HistoricActivityInstanceEntity entity, Map<String, HistoricActivityInstanceEntity> skipNodeActMap, String actId, boolean isFirstUserTask) {
		if (("skip".equals(entity.getExecutionType()) || "jump".equals(entity.getExecutionType())) && !isFirstUserTask) {
			skipNodeActMap.put(actId, entity);
		}
	}

	/**
	 * Each traversed edge's mxCell is detached and appended again under the root, so in document
	 * order those edges come after all other cells. The node passed in is changed in place and
	 * returned.
	 */
	protected Node adjustFlowSequence(Node node, Set<String> edgeIds) {
		Node element = null;

		// The XPath is absolute, so it resolves from the document root no matter which node was
		// passed.
		Element root = (Element)node.getDocument().getRootElement().selectSingleNode("/mxGraphModel/root");
		String id = null;
		try {
			for (String edgeId : edgeIds) {
				id = edgeId;
				// The edge ID is quoted straight into the XPath predicate. A cell that cannot be
				// moved ends the loop through the catch below.
				element = root.selectSingleNode("mxCell[@id='" + edgeId + "']");
				root.remove(element);
				root.add(element);
			}
		} catch (Exception e) {
			// id still holds the edge being processed when the failure happened. The message names
			// that edge, plus its source and target node names when the model element is a
			// SequenceFlow.
			FlowElement flowElement = bpmnModel.getFlowElement(id);
			String tip = null;

			if (flowElement instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow)flowElement;
				tip = String.format(ResManager.loadKDString("未找到从“%1$s”节点到“%2$s”节点的连线“%3$s”。", "GetViewFlowchatDataCmd_1", "bos-wf-engine", new Object[] {}),
						flow.getSourceFlowElement().getName(), flow.getTargetFlowElement().getName(), id);
			} else {
				tip = String.format(ResManager.loadKDString("未找到ID为“%s”的连线。", "GetViewFlowchatDataCmd_2", "bos-wf-engine", new Object[] {}), id);
			}
			throw new KDBizException(tip);
		}

		return node;
	}
}
