package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BatchApproveModel;
import kd.bos.workflow.bpmn.model.BatchRejectModel;
import kd.bos.workflow.engine.BillPagePluginUtil;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.history.HistoricActivityInstance;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.procinst.CalculateProcInstCycleCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TaskUtils {

    private static final String PARENT_TASK_ID = "parentTaskId";

    private static final String ACT_TYPE = "actType";

    private static final String ALGOKEY = "kd.bos.workflow.engine.task.TaskUtils";
    public static final String BILLSUMMARY = "billSummary";
    private static final String USEROPENID = "useropenid";
    private static final String BOS_USER = "bos_user";

    private static final String ASSIGNEEID = "assigneeId";
    private static final String ID = "id";
    private static final String ACTID = "actId";
    private static final String CYCLE = "cycle";
    private static final String STEP = "step";
    private static final String SOURCEID = "sourceId";
    private static final String TASKID = "taskId";
    private static final String COMMENTID = "commentId";
    private static final String DECISIONTYPE = "decisionType";
    private static final String EXECUTIONTYPE = "executionType";
    private static final String RESULTNUMBER = "resultNumber";
    private static final String CYCLEFLAG = "cycleFlag";
    // 会签分支标识
    private static final String JOINFLAG = "joinFlag";
    // 已遍历节点标识
    private static final String VISITED = "visited";

	private static Log logger = LogFactory.getLog(TaskUtils.class);

    /**
     * 通过id集合获取openid集合
     */
    public static List<String> getOpenIds(List<Long> userIds) {
        List<String> openIds = new ArrayList<String>();
        // An empty list returns an empty list without querying. Users with no open id are left
        // out, so the result can be shorter than the input.
        if (userIds.isEmpty()) {
        	return openIds;
        }
        QFilter[] filters = {new QFilter("id", "in", userIds)};
        DynamicObjectCollection dc = QueryServiceHelper.query(ALGOKEY, BOS_USER, "id, useropenid", filters, null);
        for (DynamicObject obj : dc) {
        	String openid = obj.getString(USEROPENID);
        	if (WfUtils.isNotEmpty(openid)) {
        		openIds.add(openid);
        	}
        }
        return openIds;
    }

    /**
     * 通过用户id获取用户信息
     */
    public static Map<String, Object> getUserInfo(Long userId) {
    	Map<String, Object> userInfo = new HashMap<>();

		QFilter[] filters = {new QFilter("id", "=", userId)};
		DynamicObjectCollection dc = QueryServiceHelper.query(ALGOKEY, BOS_USER,
				"id,picturefield,name,useropenid", filters, null);
		// With several rows, the last row's values win. With no row, the map is empty.
		if (null != dc && dc.size() > 0) {
			for (DynamicObject obj : dc) {
				Object picturefield = WfUtils.getAbsAvatarPath(obj.get("picturefield"));
				Object name = obj.get("name");
				Object useropenid = obj.get(USEROPENID);

				userInfo.put("avatar", picturefield);
				userInfo.put("username", WfUtils.isEmptyString(name) ? "" : name);
				userInfo.put("openid", WfUtils.isEmptyString(useropenid) ? "" : useropenid);
			}
		}
        
        return userInfo;
    }

    /**
     * 通过任务id获取参与人id
     */
    public static List<Long> getParticipantIdsByTaskId(Long taskId) {
    	List<Long> userIds = new ArrayList<>();
        List<HistoricIdentityLinkEntity> entities  =getParticipantEntities(taskId);
        if (null == entities) {
        	// Null means the task was not found. An empty list means the task was found but has no
        	// participants.
        	return null;
        }

        if (0 != entities.size()) {
            for (HistoricIdentityLinkEntity entity  : entities) {
                userIds.add(entity.getUserId());
            }
        }
        return userIds;
    }

	public static List<HistoricIdentityLinkEntity> getParticipantEntities(Long taskId) {
		List<HistoricIdentityLinkEntity> entities = null; // 当前节点参与人信息
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		Task taskEntity = taskService.getTask(taskId); // 原始taskid
		if (null != taskEntity) {
		    // For a child task, the participants of the parent task are read instead of the task's
		    // own.
		    Long parentTaskId = taskEntity.getParentTaskId(); // 如果当前节点是yunzhijia的子节点
		    if (!WfUtils.isEmpty(parentTaskId)) {
		    	entities = taskService.getHiParticipantByParentTaskId(parentTaskId);
		    } else {
		    	entities = taskService.getHiParticipantByTaskId(taskId);
		    }
		}
		return entities;
	}

    /**
     * 通过任务id获取参与人id (不包含云之家主任务的参与人)
     */
    public static List<Long> getParticipantIdsByTaskIdWithoutYzj(Long taskId) {
    	List<Long> userIds = new ArrayList<>();
        List<HistoricIdentityLinkEntity> entities = null; // 当前节点参与人信息
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        TaskService taskService = wfService.getTaskService();
        // The task's own participants are read, even for a child task. A null result from
        // getHiParticipantByTaskId would throw here.
        entities = taskService.getHiParticipantByTaskId(taskId);
        if (0 < entities.size()) {
            for (HistoricIdentityLinkEntity entity : entities) {
                userIds.add(entity.getUserId());
            }
        }
        return userIds;
    }

    /**
     * @description 插入租户自定义的重复审批优化数据
     */
    public static void insertRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId,
    		String type) {
    	insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, userId, type, null);
    }

	public static Map<String, Object> getUserInfoByOpenId(String openId) {
		Map<String, Object> userInfo = new HashMap<>();
        DynamicObject obj = QueryServiceHelper.queryOne(BOS_USER, "id,name,picturefield",
                new QFilter[] {new QFilter(USEROPENID, "=", openId)});
        // Returns null rather than an empty map when no user has this open id.
        if (obj != null) {
        	userInfo.put("userid", obj.getLong("id"));
        	userInfo.put("username", obj.getString("name"));
        	userInfo.put("avatar", obj.get("picturefield"));
        	return userInfo;
        } else {
            return null;
        }
    }
    
	public static void insertRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId,
			String type, ILocaleString currentSubject) {
		RuleTaskRelationEntity relationEntity = null;
		logger.debug("kd.bos.workflow.engine.task.TaskUtils.insertRuleTaskRelationByTaskIdAndType taskId : " + taskId
		        + "; userId :" + userId + "; type : " + type);
        // For "coordinate", any existing relation is not looked up, so each call inserts a new one
        // when the mark exists.
        if (!"coordinate".equals(type)) {
        	relationEntity = commandContext.getRuleTaskRelationEntityManager()
					.getRelationEntityByTaskIdAndType(taskId, type, userId);
        }
        if (relationEntity == null) {
            TaskMarkEntity entity = commandContext.getTaskMarkEntityManager().getTaskMarkEntityByNumber(type);
			logger.debug(
					"kd.bos.workflow.engine.task.TaskUtils.insertRuleTaskRelationByTaskIdAndType entity : " + entity);
            // Nothing is inserted when no mark is configured for the type.
            if (entity != null) {
                relationEntity = new RuleTaskRelationEntityImpl();
                relationEntity.setTaskid(taskId);
                relationEntity.setMarkid(entity.getId());
                relationEntity.setRuletype(entity.getNumber());
                relationEntity.setUserid(userId);
                String priority = entity.getValue();
				logger.debug(
						"kd.bos.workflow.engine.task.TaskUtils.insertRuleTaskRelationByTaskIdAndType priority : "
								+ priority + "; currentSubject : " + currentSubject);
                if (WfUtils.isNotEmpty(priority)) {
                    // A priority that is not numeric makes Integer.valueOf throw
                    // NumberFormatException.
                    relationEntity.setPriority(Integer.valueOf(priority));
                }
				if (WfUtils.isNotEmpty(currentSubject)) {
					relationEntity.setCurrentSubject(currentSubject);
				}
                commandContext.getRuleTaskRelationEntityManager().insert(relationEntity);
            }
        }
    }

    /**
     * @description 删除租户自定义的重复审批优化数据
     */
    public static void deleteRuleTaskRelationByTaskIdAndType(CommandContext commandContext, Long taskId, Long userId,
            String type) {
    	RuleTaskRelationEntityManager ruleTaskRelationEntityManager = commandContext.getRuleTaskRelationEntityManager();
        // Without a user id nothing is deleted.
        if (WfUtils.isNotEmpty(userId)) {
        	ruleTaskRelationEntityManager.deleteEntitiesByTaskIdAndTypeAndUserId(taskId, type, userId.toString());
        }
    }

	public static List<Map<String, String>> getRepeaterApprovalAllNumber(List<Long> userIds, Long processInstanceId,
			Long prodefid, ExecutionEntity execution, final Map<String, String> remainSourceIdKeyMap) {
    	return getRepeaterApprovalAllNumber(userIds, new HashSet<Long>(), processInstanceId, prodefid, execution,
    			remainSourceIdKeyMap);
    }

	public static List<Map<String, String>> getRepeaterApprovalAllNumber(List<Long> userIds, Set<Long> trusteeIds,
			Long processInstanceId, Long prodefid, ExecutionEntity execution,
			final Map<String, String> remainSourceIdKeyMap) {
    	if (!WfConfigurationUtil.checkRepeaterControl()) {
    		// 重复审批控制开关关闭时，按流程周期计算
    		return getRepeaterApprovalNumberByCycle(userIds, trusteeIds, processInstanceId);
    	} 
        // Rows come newest step first. Because of that order, later puts into cycleKeyMap
        // overwrite earlier ones, so for each cycle string the map ends up holding the row with
        // the lowest step.
        String actSql =
                "SELECT a.FID id,a.FACTID actId,a.FTASKID taskId,a.FSOURCEELEMENTID sourceId,a.FSTEP step,a.Fexecutiontype executionType,a.FCYCLE cycle,a.FACTTYPE actType,a.FPARENTTASKID parentTaskId,a.FJOINFLAG joinFlag "
                        + "FROM t_wf_hiactinst a "
                        + "WHERE a.FPROCINSTID = ? ORDER BY a.FSTEP DESC ";
        Map<Long, Map<String, String>> taskMapDatas = new HashMap<>();
        Map<String, Map<String, String>> sourceIdKeyMap = new HashMap<>();
        Map<String, Map<String, String>> cycleKeyMap = new HashMap<>();
        Map<String, Map<String, String>> allDataMap = new HashMap<>();
		Map<String, Set<String>> joinNodeMap = new HashMap<>(16);
        // 当前任务的父任务ID
		Set<Long> parentTaskIdSet = new HashSet<>();
        // The walk starts from the execution's current activity instance. If that instance cannot
        // be found, the result is an empty list, never null.
        HistoricActivityInstance instance = Context.getCommandContext()
                .getHistoricActivityInstanceEntityManager().findById(execution.getCurrentActInstId());
        List<Map<String, String>> result = new ArrayList<>();
        if (instance == null) {
        	return result;
        }
		// firstVal is a separate map that mirrors the current instance. It carries no assignee or
		// decision, so isPassMuster never accepts it as a previous approver.
		Map<String, String> firstVal = new HashMap<>();
        firstVal.put(ID, instance.getId().toString());
        firstVal.put(ACTID, instance.getActivityId());
        firstVal.put(CYCLE, instance.getCycle());
        firstVal.put(STEP, instance.getStep() + "");
        firstVal.put(SOURCEID, instance.getSourceElementId().toString());
		firstVal.put(TaskUtils.JOINFLAG, instance.getJoinFlag());
		// 保存审核节点的信息
        try (DataSet ds = DB.queryDataSet("wf_task.getApprovalUserInst", DBRoute.workflow, actSql,
                new Object[] {processInstanceId})) {
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
                Map<String, String> valMap = new HashMap<>();
                Row r = iter.next();
                String actId = r.getString(ACTID);
                valMap.put(ACTID, actId);
				valMap.put(ACT_TYPE, r.getString(ACT_TYPE));
				// 判断是否是云之家节点(如果是云之家节点能够展示多条信息)
				Long parentTaskId = r.getLong(PARENT_TASK_ID);
				valMap.put(PARENT_TASK_ID, String.valueOf(parentTaskId));
				if (WfUtils.isNotEmpty(parentTaskId)) {
					parentTaskIdSet.add(parentTaskId);
				}
                valMap.put(TASKID, r.getLong(TASKID) == null ? "" : r.getLong(TASKID).toString());
                String id = r.getLong(ID).toString();
				valMap.put(ID, id);
                String sourceId = r.getLong(SOURCEID) == null ? "" : r.getLong(SOURCEID).toString();
				valMap.put(SOURCEID, sourceId);
                valMap.put(STEP, String.valueOf(r.get(STEP)));
                String cycle = r.getString(CYCLE);
				valMap.put(CYCLE, cycle);
                String executionType = r.getString(EXECUTIONTYPE);
				valMap.put(TaskUtils.EXECUTIONTYPE, executionType);
                Long taskId = r.getLong(TaskUtils.TASKID);
                if (WfUtils.isNotEmpty(taskId)) {
                    // Only rows that have a task can receive comment data. The same valMap object
                    // is shared by taskMapDatas, sourceIdKeyMap, cycleKeyMap and allDataMap, so
                    // filling it later from comments updates every one of those views.
                    taskMapDatas.put(taskId, valMap);
                }
				// Both branches fill the same maps. When remainSourceIdKeyMap is supplied, it also
				// records id -> sourceId so that getPreNodes can later find other instances that
				// came from the same source element.
				if (remainSourceIdKeyMap == null) {
					sourceIdKeyMap.put(id, valMap);
					// key为每个节点的id
					cycleKeyMap.put(cycle, valMap);
				} else {
					// key为每个节点的id
					sourceIdKeyMap.put(id, valMap);
					cycleKeyMap.put(cycle, valMap);
					remainSourceIdKeyMap.put(id, sourceId);
				}
				// 缓存分支信息（同理审批时，仅取一条意见，由该意见回退）
				String joinFlag = r.getString(TaskUtils.JOINFLAG);
				// Instances that share a joinFlag belong to the same countersign split. They are
				// grouped so the walk can follow every branch, not just one.
				if (WfUtils.isNotEmpty(joinFlag)) {
					valMap.put(TaskUtils.JOINFLAG, joinFlag);
					Set<String> joinActIds = joinNodeMap.get(joinFlag);
					if (joinActIds == null) {
						joinActIds = new HashSet<>(16);
					}
					joinActIds.add(id);
					joinNodeMap.put(joinFlag, joinActIds);
				}
				allDataMap.put(id, valMap);
            }
        }
        // Comments are attached to their activity by task id. Comments whose task is not in this
        // instance's activity rows are ignored.
        if (!taskMapDatas.isEmpty()) {
            String sql =
                    "SELECT fid commentId,FUSERID assigneeId,ftaskId taskId, FRESULTNUMBER resultNumber,FDECISIONTYPE decisionType from t_wf_hicomment where fprocinstid = ? and ftype = 'comment' ";
            try (DataSet ds = DB.queryDataSet("wf_task.getApprovalUserComment", DBRoute.workflow, sql,
                    new Object[] {processInstanceId})) {
                for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
                    Row r = iter.next();
                    Long taskId = r.getLong(TASKID);
                    Map<String, String> valMap = taskMapDatas.get(taskId);
                    if (valMap != null) {
                        String commentId = r.getLong(COMMENTID) == null ? "" : r.getLong(COMMENTID).toString();
						valMap.put(COMMENTID, commentId);
						valMap.put(ASSIGNEEID, r.getLong(ASSIGNEEID) == null ? "" : r.getLong(ASSIGNEEID).toString());
                        String decisionType = r.getString(DECISIONTYPE);
						valMap.put(DECISIONTYPE, decisionType);
						valMap.put(RESULTNUMBER, r.getString(RESULTNUMBER));
						String actId = valMap.get(ACTID);
						// A "reject" comment skips the re-registration below, but the comment
						// fields have already been written into the shared valMap. YunzhijiaTask
						// activities are re-registered even when rejected.
						if ("reject".equals(decisionType) && !actId.contains("YunzhijiaTask")) {
                        	// 当前节点是驳回节点，则不记录节点信息
                        	continue;
                        }
						String id = valMap.get(ID);
						String cycle = valMap.get(CYCLE);
						String sourceId = valMap.get(SOURCEID);
						if (remainSourceIdKeyMap == null) {
							sourceIdKeyMap.put(id, valMap);
							// key为每个节点的id
							cycleKeyMap.put(cycle, valMap);
						} else {
							// key为每个节点的id
							sourceIdKeyMap.put(id, valMap);
							cycleKeyMap.put(cycle, valMap);
							remainSourceIdKeyMap.put(id, sourceId);
                        }
                    }
                }
            }
        }
        // 某节点审批人的决策类型
        Map<String, String> totalDecisionTypeMap = new HashMap<>();
        // The latest resultNumber is recorded per parent task id. getPreNodes stops walking past a
        // child whose parent task's result is "reject".
        QFilter filter = new QFilter(TASKID, "in", parentTaskIdSet);
        QFilter[] filters = new QFilter[] {filter};
        DynamicObjectCollection parentHicomment = QueryServiceHelper.query("wf_hicomment", "taskId , resultNumber", filters);
        for (DynamicObject hicomment : parentHicomment) {
			totalDecisionTypeMap.put(hicomment.getString(TaskUtils.TASKID), hicomment.getString(TaskUtils.RESULTNUMBER));
        }
        // 第一步的上一步数据
		Map<String, Map<String, String>> preNodes = new HashMap<>();
		// When the current activity sits inside a join branch, the walk starts from every sibling
		// execution under the same parent, so that all parallel branches are searched. Otherwise
		// it starts from the current instance only.
		if (WfUtils.isNotEmpty(firstVal.get(TaskUtils.JOINFLAG))) {
			DynamicObjectCollection executionList = QueryServiceHelper.query("wf_execution", "currentActInstId",
					new QFilter[] {new QFilter("parentId", "=", execution.getParentId())});
			if (executionList != null) {
				for (DynamicObject dynamicObject : executionList) {
					if (WfUtils.isNotEmpty(dynamicObject.getLong("currentActInstId"))) {
						String joinActId = String.valueOf(dynamicObject.getLong("currentActInstId"));
						Map<String, String> joinAct = allDataMap.get(joinActId);
						if (joinAct != null) {
							getPreNodes(sourceIdKeyMap, cycleKeyMap, allDataMap, joinAct, preNodes,
									instance.getActivityId(), remainSourceIdKeyMap, totalDecisionTypeMap, joinNodeMap);
						}
					}
				}
			}
		} else {
			getPreNodes(sourceIdKeyMap, cycleKeyMap, allDataMap, firstVal, preNodes, instance.getActivityId(),
					remainSourceIdKeyMap, totalDecisionTypeMap, joinNodeMap);
		}
        putRepeaterApprovalResult(preNodes, userIds, result);
        // Trustees are used only as a fallback: when no listed user matched, trustee ids are
        // non-empty, and trust handling is switched off.
        if ((result == null || result.isEmpty()) && trusteeIds != null && !trusteeIds.isEmpty()
        		&& !WfConfigurationUtil.isTrustHandle()) {
        	putRepeaterApprovalResult(preNodes, new ArrayList<>(trusteeIds), result);
        }

        return result;
    }

	/**
	 * A node counts only when its assignee is one of the given user ids. Each match adds a map
	 * with commentId, resultNumber and assigneeId.
	 */
	private static void putRepeaterApprovalResult(Map<String, Map<String, String>> preNodes, List<Long> userIds,
			List<Map<String, String>> result) {
		for (Map<String, String> preNode : preNodes.values()) {
			String assigneeId = preNode.get(ASSIGNEEID);
			// Long.valueOf will throw if assigneeId is not numeric. Here it is always built from a
			// Long or left as "".
			if (WfUtils.isNotEmpty(assigneeId) && userIds.contains(Long.valueOf(assigneeId))) {
				Map<String, String> tmp = new HashMap<>();
				tmp.put(COMMENTID, preNode.get(COMMENTID));
				tmp.put(RESULTNUMBER, preNode.get(RESULTNUMBER));
				tmp.put(ASSIGNEEID, assigneeId);
				result.add(tmp);
			}
		}
	}

	private static List<Map<String, String>> getRepeaterApprovalNumberByCycle(List<Long> userIds,
			Set<Long> trusteeIds, Long processInstanceId) {
		List<HistoricActivityInstanceEntity> activityInsts = Context.getProcessEngineConfiguration()
				.getCommandExecutor().execute(new CalculateProcInstCycleCmd(processInstanceId));
		return getRepeaterList(userIds, trusteeIds, processInstanceId, activityInsts);
    }
    
	public static List<Map<String, String>> getRepeaterList(List<Long> userIds, Long processInstanceId,
			List<HistoricActivityInstanceEntity> activityInsts) {
		return getRepeaterList(userIds, new HashSet<Long>(), processInstanceId, activityInsts);
	}

	/**
	 * This method walks back through the history graph from val. An activity instance's sourceId
	 * is the id of its incoming flow instance, and that flow's sourceId is the previous node.
	 * Previous approvers are collected into preNodes, keyed by actId + id. The walk ends on an
	 * empty sourceId, on a parent task that was rejected, on a sourceId that is not a known
	 * instance id, or when a node has already been visited. The last case keeps cycles in the
	 * graph from recursing forever.
	 */
	private static void getPreNodes(Map<String, Map<String, String>> sourceIdKeyMap,
			Map<String, Map<String, String>> cycleKeyMap, Map<String, Map<String, String>> allDataMap,
			Map<String, String> val, Map<String, Map<String, String>> preNodes, String currentActId,
			final Map<String, String> remainSourceIdKeyMap, Map<String, String> totalDecisionTypeMap,
			Map<String, Set<String>> joinNodeMap) {
		String sourceId = val.get(SOURCEID);
        if (WfUtils.isEmpty(sourceId)) {
        	return;
        }
		if ("reject".equalsIgnoreCase(totalDecisionTypeMap.get(val.get(PARENT_TASK_ID)))) {
			// 父任务的审批意见为驳回时不再向前查找
			return;
		}
        if (sourceIdKeyMap.containsKey(sourceId)) {
			String actId = val.get(ACTID);
			String id = val.get(ID);
            if (preNodes.get(actId + id) != null || val.containsKey(VISITED)) {
            	return;
            }
            val.put(VISITED, "1");
            // A node is recorded only if it passes isPassMuster. The walk continues past it either
            // way.
            if (isPassMuster(remainSourceIdKeyMap, val, actId, id, preNodes, currentActId)) {
                preNodes.put(actId + id, val);
            }
            // When a reject or jump leads into this node, the walk first jumps to the earliest
            // node of the enclosing cycle instead of following the flow back.
            Map<String, String> beforeNode = getLastedCycleNode(cycleKeyMap, allDataMap, val);
            if (beforeNode == null) {
            	// 获取上一步审批人
                if (remainSourceIdKeyMap == null) {
                    val = sourceIdKeyMap.get(sourceId);
                } else {
                    // The node just visited is dropped from remainSourceIdKeyMap, so that
                    // checkoutSameSourceId picks a different instance with the same source
                    // element. Nodes flagged by getLastedCycleNode ignore that and step back
                    // through the flow directly.
                    remainSourceIdKeyMap.remove(val.get(ID));
					String key = checkoutSameSourceId(remainSourceIdKeyMap, sourceId);
					if (WfUtils.isNotEmpty(val.get(TaskUtils.CYCLEFLAG))
							|| WfUtils.isEmpty(key)) {
						val = sourceIdKeyMap.get(sourceId);
					} else {
						val = sourceIdKeyMap.get(key);
                    }
                }
            } else {
            	// 一直取到最早的一个周期节点
                Map<String, String> tmp = beforeNode;
                while (tmp != null) {
                    val = tmp;
					tmp = getLastedCycleNode(cycleKeyMap, allDataMap, tmp);
                }
            }
			if (val != null) {
				String joinFlag = val.get(TaskUtils.JOINFLAG);
				// If the predecessor lies in a join branch, every instance of that branch is
				// walked, so countersign approvers in each parallel path are found.
				if (WfUtils.isNotEmpty(val.get(TaskUtils.JOINFLAG)) && joinNodeMap != null) {
					Set<String> joinActIds = joinNodeMap.get(joinFlag);
					if (joinActIds != null) {
						for (String joinActId : joinActIds) {
							Map<String, String> joinVal = allDataMap.get(joinActId);
							getPreNodes(sourceIdKeyMap, cycleKeyMap, allDataMap, joinVal, preNodes, currentActId,
									remainSourceIdKeyMap, totalDecisionTypeMap, joinNodeMap);
						}
					}
				} else {
					getPreNodes(sourceIdKeyMap, cycleKeyMap, allDataMap, val, preNodes, currentActId,
							remainSourceIdKeyMap, totalDecisionTypeMap, joinNodeMap);
				}
			}
        }
    }

	/**
	 * A node passes only if it has an assignee and a decision, is not yet collected, and is not
	 * the current activity. In the audit-only mode (no remainSourceIdKeyMap), YunzhijiaTask nodes
	 * are also excluded. actType must be non-null in that mode.
	 */
	private static boolean isPassMuster(final Map<String, String> remainSourceIdKeyMap, Map<String, String> val,
			String actId, String id, Map<String, Map<String, String>> preNodes, String currentActId) {
		boolean result =
				WfUtils.isNotEmpty(val.get(ASSIGNEEID)) && WfUtils.isNotEmpty(val.get(DECISIONTYPE))
						&& !preNodes.containsKey(actId + id) && !currentActId.equals(val.get(ACTID));
		if (remainSourceIdKeyMap == null) {
			result = result && !val.get(ACT_TYPE).equalsIgnoreCase("YunzhijiaTask");
		}
		return result;
	}

	/**
	 * This returns the first instance id whose source element equals sourceId. HashMap iteration
	 * order decides which one wins when several match.
	 */
	private static String checkoutSameSourceId(final Map<String, String> remainSourceIdKeyMap, String sourceId) {
		if (remainSourceIdKeyMap == null || remainSourceIdKeyMap.isEmpty()) {
			return null;
		}
		for (Map.Entry<String, String> map : remainSourceIdKeyMap.entrySet()) {
			if (sourceId.equals(map.getValue())) {
				return map.getKey();
			}
		}
		return null;
	}

	/*
	 * 获取主要适用审核节点
	 */
	public static List<Map<String, String>> getRepeaterApprovalAuditNumber(List<Long> userIds, Long processInstanceId,
			Long prodefid, ExecutionEntity execution) {
		return getRepeaterApprovalAllNumber(userIds, processInstanceId, prodefid, execution, null);
	}

	/**
	 * This returns the node that opened the cycle this node belongs to, or null if there is none.
	 * Sequence-flow rows never start a cycle.
	 */
	private static Map<String, String> getLastedCycleNode(Map<String, Map<String, String>> cycleKeyMap,
			Map<String, Map<String, String>> allDataMap, Map<String, String> val) {
		if (val.get(ACTID).contains("SequenceFlow")) {
			return null;
		}
        // 获取上个边
		String flowId = val.get(SOURCEID);
        if (WfUtils.isNotEmpty(flowId)) {
            Map<String, String> flow = allDataMap.get(flowId);
            if (flow == null) {
            	return null;
            }
            // 获取上个节点编号
			Map<String, String> beforeNode = allDataMap.get(flow.get(SOURCEID));
			// && binds tighter than ||. A "reject" decision on the previous node is enough on its
			// own, but a "jump" counts only when the previous node's cycle has fewer "_" parts
			// than this node's.
			if ("reject".equals(beforeNode.get(DECISIONTYPE))
					|| "jump".equals(beforeNode.get(TaskUtils.EXECUTIONTYPE))
							&& beforeNode.get(CYCLE).split("\\_").length < val.get(CYCLE).split("\\_").length) {
				String cycle = val.get(CYCLE);
				if (cycle.contains("_")) {
					String step = val.get(STEP);
					// The cycle string minus "_<step>" is taken, then trailing "0" parts are
					// dropped. Example: cycle "2_0_0_7" with step "7" gives "2_0_0", then "2". The
					// stack restores the original left-to-right order of the kept parts.
					String newCycle = cycle.substring(0, cycle.lastIndexOf("_" + step));
					String[] cycleStr = newCycle.split("_");
					int length = cycleStr.length - 1;
					boolean insert = false;
					Stack<String> stack = new Stack<>();
					for (int i = length; i >= 0; i--) {
						if (!cycleStr[i].equals("0") && !insert) {
							insert = true;
						}
						if (insert) {
							stack.push(cycleStr[i]);
						}
					}
					StringBuilder str = new StringBuilder(stack.pop());
					while (!stack.isEmpty()) {
						str.append("_").append(stack.pop());
					}
					newCycle = str.toString();
					Map<String, String> temp = cycleKeyMap.get(newCycle);
					if (temp != null) {
						// 标记当前节点为最新的节点
						temp.put(TaskUtils.CYCLEFLAG, "newCycle");
					}
					return temp;
				}
			}
		}
		return null;
	}

	public static boolean isTaskSuspended(Long taskId) {
		boolean isTaskSuspended = false;
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		
		// Any state other than ACTIVE counts as suspended, including a state returned for a
		// missing task.
		if (!ManagementConstants.ACTIVE.getStateCode().equals(taskService.getTaskSuspensionState(taskId))) {
			isTaskSuspended = true;
		}
		
		return isTaskSuspended;
	}
	
	/**
	 * batchOp is stored as "<approve>-<reject>", where 1 means batch operation is allowed. The
	 * default is "1-0": batch approve on, batch reject off.
	 */
	public static void calcBatchOp(CommandContext commandContext, ExecutionEntity execution, TaskEntity task, AuditTask auditTask) {
		BatchApproveModel batchApprove = auditTask.getBatchApprove();
        BatchRejectModel batchReject = auditTask.getBatchReject();
		String batchOpL = "1", batchOpR = "0";
		String key = ConditionUtil.getConInstKey(auditTask.getNumber(), "batchOpRule");
		if (null != batchApprove) {
			// && binds tighter than ||. Batch approve is turned off either when it is disabled
			// with a decision set, or when an available condition evaluates false for this task.
			if (!batchApprove.isBatchApprove() && WfUtils.isNotEmpty(batchApprove.getBatchApproveDec()) || (ConditionUtil.isConditionAvailable(batchApprove.getBatchApproveCond())
					&& !ConditionUtil.hasTrueCondition(batchApprove.getBatchApproveCond(), task, key))) {
				batchOpL = "0";
			}
		}
		
		// Batch reject is turned on only when it is enabled and its condition is either
		// unavailable or true for this task.
		if (null != batchReject && batchReject.isBatchReject()
				&& (!ConditionUtil.isConditionAvailable(batchReject.getBatchRejectCond())
						|| ConditionUtil.hasTrueCondition(batchReject.getBatchRejectCond(), task, key))) {
			batchOpR = "1";
		}

		task.setBatchOp(String.format("%s-%s", batchOpL, batchOpR));
		ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
		// The task is stored on the execution and the execution is updated, so that the new
		// batchOp is persisted with it.
		execution.setCurrentTask(task);
		executionEntityManager.update(execution);
	}
	
	/**
	 * This returns whether the request was already marked, and marks it if not. The check and the
	 * mark are two separate cache calls.
	 */
	public static boolean handledRequest(String scene, String value) {
		boolean handledRequest = WfCacheHelper.isHandledRequest(scene, value);
		if (!handledRequest) {
			WfCacheHelper.setHandledRequest(scene, value);
		}
		return handledRequest;
	}
	
	public static void removeHandledRequest(String scene, String value) {
		WfCacheHelper.removeHandledRequest(scene, value);
	}

	public static List<Map<String, String>> getRepeaterAdjacentNodes(List<Long> userIds, Long processInstanceId,
			String currentNodeId) {
		return getRepeaterAdjacentNodes(userIds, new HashSet<Long>(), processInstanceId, currentNodeId);
	}

	public static List<Map<String, String>> getRepeaterAdjacentNodes(List<Long> userIds,
			Set<Long> trusteeIds, Long processInstanceId, String currentNodeId) {
		List<HistoricActivityInstanceEntity> activityInsts = Context.getProcessEngineConfiguration()
				.getCommandExecutor()
				.execute(new CalculateProcInstCycleCmd(processInstanceId, currentNodeId, "adjacent"));
		return getRepeaterList(userIds, trusteeIds, processInstanceId, activityInsts);
    }

	/**
	 * This collects one approving comment per task for the given users, from the supplied
	 * activities and from their child tasks. It always returns a new list, empty when there are no
	 * activities.
	 */
	private static List<Map<String, String>> getRepeaterList(List<Long> userIds, Set<Long> trusteeIds,
			Long processInstanceId, List<HistoricActivityInstanceEntity> activityInsts) {
		if (activityInsts == null || activityInsts.isEmpty()) {
			return new ArrayList<>();
		}
        // parent task id -- tasks
		Map<Long, List<Long>> parentTaskIds = new HashMap<>();
		List<Long> taskIds = new ArrayList<>();
		for (HistoricActivityInstanceEntity actInst : activityInsts) {
			Long parentTaskId = actInst.getParentTaskId();
			Long taskId = actInst.getTaskId();
			if (WfUtils.isNotEmpty(taskId)) {
				taskIds.add(taskId);
				if (WfUtils.isNotEmpty(parentTaskId)) {
					// Parent task ids are queried for comments too. An "approve" on the parent
					// removes it from parentTaskIds below.
					taskIds.add(parentTaskId);
					List<Long> tids = parentTaskIds.get(parentTaskId);
					if (tids == null) {
						tids = new ArrayList<>();
						parentTaskIds.put(parentTaskId, tids);
					}
					tids.add(taskId);
                }
            }
        }
		// 查询子任务
        if (!parentTaskIds.isEmpty()) {
            // Child tasks are fetched from the database, so siblings that are not among
            // activityInsts are included too.
            List<HistoricActivityInstanceEntity> hasParentActIsts =
                    Context.getCommandContext().getHistoricActivityInstanceEntityManager()
                            .findByQueryFilters(new QFilter[] {new QFilter("processInstanceId", "=", processInstanceId),
							new QFilter("parenttaskid", "in", parentTaskIds.keySet())}, "taskId, parentTaskId", "taskId desc");
			for (HistoricActivityInstanceEntity i : hasParentActIsts) {
				Long taskId = i.getTaskId();
                Long parentTaskId = i.getParentTaskId();
				taskIds.add(taskId);
                List<Long> tids = parentTaskIds.get(parentTaskId);
                if (tids != null && !tids.contains(taskId)) {
                	tids.add(taskId);
                }
            }
		}
        String sql =
				"SELECT fid commentId,FUSERID assigneeId,ftaskId taskId, FRESULTNUMBER resultNumber,FDECISIONTYPE decisionType from t_wf_hicomment where fprocinstid = ? and ftype = 'comment'";
        Map<Long, Map<String, String>> retMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("wf_task.getApprovalUserComment", DBRoute.workflow, sql,
				new Object[] { processInstanceId })) {
			for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
				Row r = iter.next();
				Long taskId = r.getLong(TaskUtils.TASKID);
                if (WfUtils.isNotEmpty(taskId) && taskIds.contains(taskId)) {
					String decisionType = r.getString(TaskUtils.DECISIONTYPE);
					if (!"approve".equals(decisionType)) {
						continue;
					}
                    // 只校验同意的意见
                    parentTaskIds.remove(taskId);
					Long assigneeId = r.getLong(TaskUtils.ASSIGNEEID);
					if (WfUtils.isNotEmpty(assigneeId) && userIds.contains(assigneeId)) {
                    	Map<String, String> ret = new HashMap<>();
						ret.put(TaskUtils.COMMENTID, String.valueOf(r.get(TaskUtils.COMMENTID)));
						ret.put(TaskUtils.RESULTNUMBER, r.getString(TaskUtils.RESULTNUMBER));
						ret.put(TaskUtils.ASSIGNEEID, String.valueOf(assigneeId));
                        retMap.put(taskId, ret);
					}
					// The trustee fallback adds an entry only while nothing has matched yet,
					// trustee ids are given, trust handling is off, and this assignee is a
					// trustee.
					if (retMap != null && !retMap.isEmpty() || trusteeIds == null || trusteeIds.isEmpty()
							|| WfConfigurationUtil.isTrustHandle()
							|| !WfUtils.isNotEmpty(assigneeId) || !trusteeIds.contains(assigneeId)) {
						continue;
					}
					Map<String, String> ret = new HashMap<>();
					ret.put(TaskUtils.COMMENTID, String.valueOf(r.get(TaskUtils.COMMENTID)));
					ret.put(TaskUtils.RESULTNUMBER, r.getString(TaskUtils.RESULTNUMBER));
					ret.put(TaskUtils.ASSIGNEEID, String.valueOf(assigneeId));
					retMap.put(taskId, ret);
                }
            }
        }
        // The child results of any parent still left here are dropped, because that parent never
        // got an approve comment.
        if (!parentTaskIds.isEmpty() && !retMap.isEmpty()) {
            for (List<Long> tids : parentTaskIds.values()) {
            	for (Long tid : tids) {
            		retMap.remove(tid);
            	}
            }
        }
        return new ArrayList<>(retMap.values());
	}

	public static List<Map<String, String>> getRepeaterAdjacentNodes(List<Long> userIds, DelegateExecution execution,
			Long currentActInstId, boolean isRejectTask) {
		Long processInstanceId = execution.getProcessInstanceId();
		List<HistoricActivityInstanceEntity> nodeList = new ArrayList<>();
		TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
		// For a rejected task, the walk starts from the first node returned by getBackRejectNode.
		// If that list is empty, nodeList stays empty and the result is empty.
		if (isRejectTask) {
			// 找到被退回的任务
			String activityId = execution.getCurrentActivityId();
			Date createDate = ((ExecutionEntity)execution).getCreateDate();
			List<HistoricActivityInstanceEntity> rejectNodes =
					taskHelper.getBackRejectNode(processInstanceId, activityId, createDate);
			if (!rejectNodes.isEmpty()) {
				Long id = rejectNodes.get(0).getId();
				taskHelper.loopAdjacentNode(nodeList, processInstanceId, id);
			}
		} else {
			taskHelper.loopAdjacentNode(nodeList, processInstanceId, currentActInstId);
		}
		return getRepeaterList(userIds, processInstanceId, nodeList);
    }

	public static TaskInfo getRealTaskInfo(Long processInstanceId) {
		logger.debug("kd.bos.workflow.engine.task.TaskUtils.getRealTaskInfo params processInstanceId :"
				+ processInstanceId + "; userid :" + RequestContext.get().getUserId() + "; useridlong :"
				+ Long.valueOf(RequestContext.get().getUserId()));
		CommandContext commandContext = Context.getCommandContext();
		// Display identity links of the current user in this process are read, oldest first.
		List<IdentityLinkEntity> entities =
				commandContext.getIdentityLinkEntityManager().findByQueryFilters(new QFilter[] {
						new QFilter("processinstanceid", "=", processInstanceId),
						new QFilter("userid", "=", Long.valueOf(RequestContext.get().getUserId())),
						new QFilter("display", "=", "1"), new QFilter("taskid", "is not null", null)
				}, "taskid,compositetaskid", "createDate");
		if (null != entities && !entities.isEmpty()) {
			Long taskId = null;
			Long compositeTaskId = null;
			TaskEntity taskEntity = null;
			for (IdentityLinkEntity entity : entities) {
				if (null == entity) {
					continue;
				}
				taskEntity = entity.getTask();
				if (null == taskEntity) {
					// 子任务为空继续下一个
					continue;
				} else if (!taskEntity.isDisplay()) {
					continue;
				} else {
					taskId = entity.getTaskId();
					compositeTaskId = entity.getCompositeTaskId();
					// A composite task id wins at once. Otherwise the last displayable link's task
					// id is kept.
					if (WfUtils.isNotEmpty(compositeTaskId)) {
						taskId = compositeTaskId;
						break;
					}
				}
			}

			if (WfUtils.isEmpty(taskId)) {
				return null;
			}
			logger.debug("kd.bos.workflow.engine.task.TaskUtils.getRealTaskInfo result taskid :" + taskId);
			return commandContext.getTaskEntityManager().findById(taskId);
		}
		return null;
	}

    /*
     * 获取流程实例的历史任务（第一个或最后一个），无历史任务时按流程实例构造
     */
    public static TaskInfo defaultHistoricTaskInstanceEntity(CommandContext commandContext, Long processInstanceId) {
        EntityQueryBuilder queryBuilder = commandContext.getHistoricTaskInstanceEntityManager().createQueryBuilder()
                .addFilter("processInstanceId", processInstanceId).orderBy("createDate");
        List<HistoricTaskInstanceEntity> entitiesForHis = commandContext.getHistoricTaskInstanceEntityManager()
                .findByQueryBuilder(queryBuilder);
        if (WfUtils.isEmptyForCollection(entitiesForHis)) {
            return getHiTaskEntityByProcessInstanceId(commandContext, processInstanceId);
        }

        // The optimisation switch picks the earliest history task; otherwise the latest is used,
        // by createDate.
        if (WfConfigurationUtil.isOptimizeLogicForLinkMessage()) {
            return entitiesForHis.get(0);
        } else {
            return entitiesForHis.get(entitiesForHis.size() - 1);
        }
    }

    public static HistoricTaskInstanceEntity getHiTaskEntityByProcessInstanceId(CommandContext commandContext,
            Long processInstanceId) {
    	HistoricProcessInstanceEntity processInstanceEntity = commandContext.getHistoricProcessInstanceEntityManager()
                .findById(processInstanceId);
        if (null == processInstanceEntity) {
        	return null;
        }
        // The entity is built in memory from the process instance; this method does not insert it.
        // It returns null when the process instance does not exist.
        HistoricTaskInstanceEntityImpl hiTaskEntity = (HistoricTaskInstanceEntityImpl)commandContext
                .getHistoricTaskInstanceEntityManager().create();

        String entityNumber = null;
        entityNumber = processInstanceEntity.getEntitynumber();
        hiTaskEntity.setProcessInstanceId(processInstanceId);
        hiTaskEntity.setProcessDefinitionId(processInstanceEntity.getProcessDefinitionId());
        hiTaskEntity.setEntityNumber(entityNumber);
        hiTaskEntity.setBusinessKey(processInstanceEntity.getBusinessKey());
        hiTaskEntity.setBillNo(processInstanceEntity.getBillNo());
        hiTaskEntity.setSubject(processInstanceEntity.getSubject());
        hiTaskEntity.setEntityName(processInstanceEntity.getEntraBillName());
        hiTaskEntity.setStarterId(processInstanceEntity.getStartUserId());
        // 可能存在动态表单
        hiTaskEntity.setFormKey(entityNumber);
        // The mobile form key is set only when a form with the "_mob" suffix exists.
        String mobileFormKey = entityNumber + "_mob";
        if (BillPagePluginUtil.isExistForFormId(mobileFormKey)) {
            hiTaskEntity.setMobileFormKey(mobileFormKey);
        }
        hiTaskEntity.setProcessingPage("wf_approvalbill_view");
        hiTaskEntity.setProcessingMobilePage("wf_approvalbillmob_view");
        ILocaleString startName = processInstanceEntity.getStartName();
        if (null != startName) {
            hiTaskEntity.setStartName(startName.getLocaleValue());
        }
        return hiTaskEntity;
    }
    
    /**
     * @deprecated 总是返回false
     */
    @Deprecated
    public static boolean isAutoExeNextTask() {
    	return false;
    }
    
    /**
     * 判断是否是业务任务（来源非空且不为wf）
     */
    public static boolean isBizTask(String source) {
    	// An empty or null source is false, and so is "wf" in any letter case.
    	return !"wf".equalsIgnoreCase(source) && !WfUtils.isEmpty(source);
    }

}
