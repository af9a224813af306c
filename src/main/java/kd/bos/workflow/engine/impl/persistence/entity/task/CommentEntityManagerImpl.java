/*
 * Stores and reads approval comments of entity wf_hicomment through the AbstractEntityManager
 * helpers. Two lookups go through getList and a cached-entity matcher, and the rest go through
 * query filters. calculateStep reads the table directly with SQL to number comments in order
 * within a process instance. Approval-record queries pass their result to a filter plugin, found
 * first in the workflow configuration and then in the bill subject model. Updates from history
 * tasks rewrite only the attributes present in the change map, comment by comment.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.CommentsByProcInstIdAndActivityIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.CommentsByTaskIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

/**
 * 审批意见管理类（实体 wf_hicomment）
 */
public class CommentEntityManagerImpl extends AbstractEntityManager<CommentEntity> implements CommentEntityManager {

	/**
	 * 步骤号从此值之后开始，第一条意见的步骤号至少为 10
	 */
	public static final int STARTSTEP = 9;

	/**
	 * Paired with findCommentsByTaskId, which hands it a params map keyed taskId alongside the
	 * matching query filter.
	 */
	protected CachedEntityMatcher<CommentEntity> commentsByTaskIdMatcher = new CommentsByTaskIdMatcher();

	/**
	 * Paired with findCommentsByProcessInstanceIdAndActivityId, whose params map carries the keys
	 * processInstanceId and activityId.
	 */
	protected CachedEntityMatcher<CommentEntity> commentsByProcInstIdAndActivityIdMatcher = new CommentsByProcInstIdAndActivityIdMatcher();

	public CommentEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends CommentEntity> getManagedEntityClass() {
		return CommentEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_hicomment";
	}

	@Override
	public String getTableName() {
		return "t_wf_hicomment";
	}

	@Override
	public String getMultiLangTableName() {
		return "t_wf_hicomment_l";
	}

	@Override
	public String getSelectFields() {
		// Base column list for filter queries; richTextMessage is not in it and is appended only
		// by findApprovalRecordByAuth when rich text is asked for.
		return "id,type,userId,taskId,processInstanceId,activityId,message,resultNumber,resultName,time,assignee,"
				+ "decisionType,groupId,backToBack,activityName,subactivityname,entityNumber,"
				+ "businessKey,ownerId,source,sourcename,bizidentifykey,"
				+ "step,usernameformatter,terminalway,assignorname,ispublic,coordinviteopinion,"
				+ "subprocessinstanceid,signature,createDate,modifyDate";
	}

	@Override
	public int calculateStep(Long processInstanceId) {
		// Starting at STARTSTEP keeps the result at least 10: no rows or a null fstep give 9 + 1 =
		// 10, a highest step of 3 gives max(9, 3) + 1 = 10, and a highest step of 14 gives 15.
		int step = STARTSTEP;
		// Sorting descending puts the highest step first, so only the first row is read.
		String sql = "SELECT fstep FROM " + getTableName() + " WHERE fprocinstid = ? ORDER BY fstep DESC";
		try (DataSet ds = DB.queryDataSet("wf.calculateStep", DBRoute.workflow, sql, new Object[] { processInstanceId })) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				Row row = iter.next();
				Integer maxStep = row.getInteger("fstep");
				if (maxStep != null) {
					step = Math.max(step, maxStep);
				}
			}
		}
		return step + 1;
	}

	@Override
	public List<CommentEntity> findCommentsByTaskId(Long taskId) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("taskId", taskId);
		EntityQueryBuilder<CommentEntity> qb = createQueryBuilder().addFilter("taskId", taskId).orderBy("time");
		return getList(qb, commentsByTaskIdMatcher, params, true);
	}

	@Override
	public List<CommentEntity> findByTaskIds(List<Long> taskIds) {
		// A null or empty id list returns a new empty list without querying, instead of building
		// an in filter with no values.
		if (WfUtils.isEmptyForCollection(taskIds)) {
			return new ArrayList<CommentEntity>(0);
		}
		return findByQueryFilters(new QFilter[] { new QFilter("taskId", "in", taskIds) }, getSelectFields(), "time");
	}

	@Override
	public List<CommentEntity> findCommentsByProcessInstanceId(Long processInstanceId) {
		return findByQueryFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) },
				getSelectFields(), "time");
	}

	@Override
	public List<CommentEntity> findCommentsByProcessInstanceIdAndActivityId(Long processInstanceId, String activityId) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("processInstanceId", processInstanceId);
		params.put("activityId", activityId);
		EntityQueryBuilder<CommentEntity> qb = createQueryBuilder().addFilter("processInstanceId", processInstanceId)
				.addFilter("activityId", activityId).orderBy("time");
		return getList(qb, commentsByProcInstIdAndActivityIdMatcher, params, true);
	}

	@Override
	public List<CommentEntity> findApprovalRecordByAuth(QFilter[] qfs, String orderBy) {
		return findApprovalRecordByAuth(qfs, orderBy, true);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<CommentEntity> findApprovalRecordByAuth(QFilter[] qfs, String orderBy, boolean withRichText) {
		String fields = withRichText ? getSelectFields() + ",richTextMessage" : getSelectFields();
		List<CommentEntity> comments = findByQueryFilters(qfs, fields, orderBy);
		// A null result is passed on as null, and an empty one becomes a new empty list without
		// any plugin lookup.
		if (comments == null) {
			return null;
		}
		if (comments.isEmpty()) {
			return new ArrayList<CommentEntity>(0);
		}
		// the first comment's bill decides the filter plugin for the whole list
		String plugin = fetchPlugin(comments.get(0).getEntityNumber());
		// With no plugin the list is returned unfiltered; otherwise the plugin's return value
		// replaces it and is cast unchecked to a comment list.
		if (StringUtils.isBlank(plugin)) {
			return comments;
		}
		return (List<CommentEntity>) ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.FILTERAPPROVALRECORDBYAUTH,
				plugin, comments);
	}

	/**
	 * 工作流配置优先，其次是单据主题模型；空串表示没有插件
	 */
	private String fetchPlugin(String entityNumber) {
		// A blank entity number means no plugin, and so does a missing bill subject model row or
		// an empty plugin field; each of these gives an empty string.
		if (StringUtils.isBlank(entityNumber)) {
			return "";
		}
		String plugin = WfConfigurationUtil.fetchFilterApprovalRecordPlugin(entityNumber);
		if (StringUtils.isNotBlank(plugin)) {
			return plugin;
		}
		// Reached only when the workflow configuration names no plugin for this entity number.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("wf_billsubjectmodel", "id,filterapprovalrecordplg",
				new QFilter("entitynumber", "=", entityNumber).toArray());
		if (dynamicObject == null) {
			return "";
		}
		String billPlugin = dynamicObject.getString(ManagementConstants.FILTER_APPROVAL_RECORD_PLUGIN);
		return StringUtils.isEmpty(billPlugin) ? "" : billPlugin;
	}

	@Override
	public void deleteCommentsByTaskId(Long taskId) {
		if (WfUtils.isEmpty(taskId)) {
			return;
		}
		// Deletes comment by comment through delete(comment, false), whereas
		// deleteCommentsByProcessInstanceId deletes with one filter call.
		for (CommentEntity comment : findByQueryFilters(new QFilter[] { new QFilter("taskId", "=", taskId) })) {
			delete(comment, false);
		}
	}

	@Override
	public void deleteCommentsByProcessInstanceId(Long processInstanceId) {
		if (WfUtils.isEmpty(processInstanceId)) {
			return;
		}
		deleteByFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) });
	}

	/**
	 * 只同步 records 中出现的属性：当前处理人、处理状态、执行方式、结束方式
	 */
	@Override
	public void updateCommentByHisTask(Map<String, AttributeModifyRecord> records, Long taskId) {
		// Keys are matched exactly, including the all-lowercase presentassignee beside the
		// camel-case others.
		AttributeModifyRecord presentAssignee = records.get("presentassignee");
		AttributeModifyRecord handleState = records.get("handleState");
		AttributeModifyRecord executionType = records.get("executionType");
		AttributeModifyRecord endType = records.get("endType");
		// When none of the four attributes changed, the task's comments are not even loaded.
		if (presentAssignee == null && handleState == null && executionType == null && endType == null) {
			return;
		}
		List<CommentEntity> comments = findByQueryFilters(new QFilter[] { new QFilter("taskId", "=", taskId) });
		for (CommentEntity comment : comments) {
			if (presentAssignee != null) {
				// New values are cast: the assignee must be an ILocaleString and the other three
				// must be Strings, or a ClassCastException stops the loop.
				comment.setPresentAssignee((ILocaleString) presentAssignee.getNewValue());
			}
			if (handleState != null) {
				comment.setHandleState((String) handleState.getNewValue());
			}
			if (executionType != null) {
				comment.setExecutionType((String) executionType.getNewValue());
			}
			if (endType != null) {
				comment.setEndType((String) endType.getNewValue());
			}
			// Each comment is saved with its own update call, after all present attributes are
			// set.
			update(comment);
		}
	}
}
