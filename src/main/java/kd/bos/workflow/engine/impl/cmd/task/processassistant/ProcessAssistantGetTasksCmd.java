/*
 * Returns one page of the workflow tasks currently waiting on a given user, as maps ready for
 * display. execute builds a single SQL query over tasks, their localized texts and the user's
 * participant rows, then adds optional entity, time, priority and text filters and sorts by
 * priority and creation date. The top rows up to the page end are read and the page window is cut
 * from them. The user's task marks are merged into each task's priority. Handle states are turned
 * into localized labels through stateMap, and a last pass adds each initiator's avatar, open id
 * and display name.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.ArrayList;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * @Description 流程助手-待我处理的列表
 **/
public class ProcessAssistantGetTasksCmd implements Command<List<Map<String, Object>>>, Serializable {

	private static final long serialVersionUID = 5073134357679291310L;

	private Long userId;
	/**
	 * 1-based position of the first row to return; limit is the page size. Both are unboxed in
	 * execute, so neither may be null.
	 */
	private Integer start;
	private Integer limit;
	private String starterOrSubjectFilter;
	private String entityFilter;
	/**
	 * When true, tasks whose category is UserTask are excluded.
	 */
	private boolean withoutUserTask;
	private String timeFilter;
	private String beginDate;
	private String endDate;
	/**
	 * Maps a handle-state code to the localized label returned as "text". Each constructor fills
	 * the same five entries.
	 */
	private Map<String, String> stateMap = new HashMap<String, String>();
	private static final String BILLNAME = "billName";
	private static final String INITIATOR = "initiator";
	private static final String SUBJECT = "subject";
	private static final String CURRENTSUBJECT = "currentsubject";
	/**
	 * Only the second constructor sets this, so the first leaves it null when it reaches
	 * sqlAddPriorityFilter.
	 */
	private String priorityFilter;

	protected Log logger = LogFactory.getLog(getClass());

	public ProcessAssistantGetTasksCmd(Long userId, Integer start, Integer limit,
		String starterOrSubjectFilter, String timeFilter, String entityFilter, boolean withoutUserTask,String beginDate,String endDate) {
		this.userId = userId;
		this.start = start;
		this.limit = limit;
		this.starterOrSubjectFilter = starterOrSubjectFilter;
		this.timeFilter = timeFilter;
		this.entityFilter = entityFilter;
		this.withoutUserTask = withoutUserTask;
		this.beginDate = beginDate;
		this.endDate = endDate;
		stateMap.put("dismissed",
			ResManager.loadKDString("被驳回", "ProcessAssistantGetTasksCmd_1", "bos-wf-engine"));
		stateMap.put("willApproval",
			ResManager.loadKDString("待审批", "ProcessAssistantGetTasksCmd_2", "bos-wf-engine"));
		stateMap.put("freeze",
			ResManager.loadKDString("已冻结", "ProcessAssistantGetTasksCmd_3", "bos-wf-engine"));
		stateMap.put("willHandled",
				ResManager.loadKDString("待处理", "ProcessAssistantGetTasksCmd_4", "bos-wf-engine"));
		stateMap.put("manualSuspended",
				ResManager.loadKDString("已挂起", "ProcessAssistantGetTasksCmd_6", "bos-wf-engine"));
	}


	/**
	 * Same as the first constructor, plus the priority filter.
	 */
	public ProcessAssistantGetTasksCmd(Long userId, Integer start, Integer limit,
			String starterOrSubjectFilter, String timeFilter, String entityFilter, boolean withoutUserTask,String beginDate,String endDate, String priorityFilter) {
			this.userId = userId;
			this.start = start;
			this.limit = limit;
			this.starterOrSubjectFilter = starterOrSubjectFilter;
			this.timeFilter = timeFilter;
			this.entityFilter = entityFilter;
			this.withoutUserTask = withoutUserTask;
			this.beginDate = beginDate;
			this.endDate = endDate;
			this.priorityFilter = priorityFilter;
			stateMap.put("dismissed",
					ResManager.loadKDString("被驳回", "ProcessAssistantGetTasksCmd_1", "bos-wf-engine"));
			stateMap.put("willApproval",
					ResManager.loadKDString("待审批", "ProcessAssistantGetTasksCmd_2", "bos-wf-engine"));
			stateMap.put("freeze",
					ResManager.loadKDString("已冻结", "ProcessAssistantGetTasksCmd_3", "bos-wf-engine"));
			stateMap.put("willHandled",
					ResManager.loadKDString("待处理", "ProcessAssistantGetTasksCmd_4", "bos-wf-engine"));
			stateMap.put("manualSuspended",
				ResManager.loadKDString("已挂起", "ProcessAssistantGetTasksCmd_6", "bos-wf-engine"));
		}

	@Override
	public List<Map<String, Object>> execute(CommandContext commandContext) {
		String lang = RequestContext.get().getLang().toString();
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNumber = "wf_task";
		// The fifth argument is the alias under which each localized column is later read from the
		// rows, for example BILLNAME and INITIATOR. Participant texts come from aliases c and d
		// rather than a and b.
		String billNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fentityName", BILLNAME, "entityname");
		String startNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FSTARTNAME", INITIATOR, "startname");
		String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fsubject", SUBJECT, "subject");
		String nameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fname", "name", "name");
		String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "fcurrentsubject", CURRENTSUBJECT, CURRENTSUBJECT);

		List<Map<String, Object>> taskList = new ArrayList<>();

		// The query returns rows up to the end of the page, and the start of the page is skipped
		// further down. With start = 21 and limit = 20 this is top 40.
		String sql = "select DISTINCT top " + (start.intValue() + limit.intValue() - 1) + " "
				+ "a.fid taskId," + billNameSQL + "," + startNameSQL + ",a.FSTARTERID initiatorId," + subjectSQL + "," + currentSubjectSQL + ",a.FBUSINESSKEY billId,"
				+ "a.FHANDLESTATE state,a.FSUSPENSIONSTATE suspensionstate,a.FPROCESSINGMOBILEPAGE processingMobilePage,"+ nameSQL + "," + "c.ftype type,c.FPRIORITY priority,c.FCREATEDATE createDate,"
				+ "a.fcategory category, a.fsource source from t_wf_task a left JOIN t_wf_task_l b on a.fid=b.fid AND b.FLOCALEID = ? "
				+ "INNER JOIN t_wf_participant c on a.fid=c.ftaskid "
				+ "LEFT JOIN t_wf_participant_l d on c.fid = d.fid and d.FLOCALEID = ?"
				+ "where c.ftaskid>0 "
				+ "and c.fuserid = ? "
				+ "and c.fcompositetaskid = 0 "
				+ "and a.FISDISPLAY = ? "
				+ "and c.FISDISPLAY = '1' AND a.fendtype != 'pc' "
				+ (this.withoutUserTask ? "AND a.FCATEGORY != 'UserTask' " : "");
		// Entity, time and priority conditions are added by the helper methods before the text
		// filter and the ORDER BY, which must stay last.
		sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, entityFilter);
		logger.debug("ProcessAssistantGetTasksCmd before timeFilter: " + this.timeFilter + "beginDate: " + this.beginDate + " endData:" + this.endDate );
		sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, this.timeFilter, this.beginDate, this.endDate);
		logger.debug("ProcessAssistantGetTasksCmd after beginDate: " + this.beginDate + " endData:" + this.endDate );
		sql = ProcessAssistantUtil.sqlAddPriorityFilter(sql, this.priorityFilter);
		Object[] params;
		if (WfUtils.isNotEmpty(starterOrSubjectFilter)) {
			// The text filter matches the starter name, the task subject and the participant's
			// current subject, each as a substring.
			sql += " and ( b.fstartname like ? or b.fsubject like ? or d.fcurrentsubject like ?)";
			// Parameter order must match placeholder order: both locale joins, then user id, then
			// a.FISDISPLAY, then the three LIKE values. The LIKE clause is appended after the other
			// filters, so its values go last.
			params = new Object[] { lang, lang, this.userId, "1", '%' + starterOrSubjectFilter + '%',
					'%' + starterOrSubjectFilter + '%', '%' + starterOrSubjectFilter + '%'};
		} else {
			params = new Object[] { lang, lang, this.userId, "1" };
		}

		// Highest priority first, then newest, so this order decides which tasks fall inside the
		// page window.
		sql += " order by c.FPRIORITY desc, c.FcreateDate desc ";

		try (DataSet ds = DB.queryDataSet("ProcessAssistantGetTasksCmd", DBRoute.workflow, sql, params)) {
			// Skips start - 1 rows and keeps limit rows. With start = 21 and limit = 20, rows 21
			// to 40 of the top 40 are kept.
			DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start.intValue() - 1,
					limit.intValue());

			// Loads every mark the user has on any task, except folder rules, not only the marks
			// for this page.
			StringBuilder markSql = new StringBuilder();
			markSql
					.append(
							"select a.ftaskid taskid, b.fvalue value from t_wf_taskmark b inner join t_wf_rtrelation a on b.fid = a.fmarkid ")
					.append("where a.fuserid = ? and a.fruletype != 'folder';");

			// Task id mapped to the set of its non-empty mark values, so duplicate values collapse
			// into one.
			Map<Long, Set<String>> markMap = new HashMap<>();
			try (DataSet markDs = DB.queryDataSet("ProcessAssistantGetTasksCmd.wf_taskmark.queryGridData",
					DBRoute.workflow, markSql.toString(), new Object[] { userId })) {
				Iterator<Row> iter = markDs.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					Long taskid = row.getLong("taskid");
					String value = row.getString("value");
					if (WfUtils.isNotEmpty(value)) {
						if (markMap.containsKey(taskid)) {
							Set<String> values = markMap.get(taskid);
							values.add(value);
						} else {
							Set<String> values = new HashSet<>();
							values.add(value);
							markMap.put(taskid, values);
						}
					}
				}
			} catch (Exception markException) {
				logger.error(markException.getMessage(), markException);
			}

			Iterator<DynamicObject> iter = ret.iterator();
			Map<String, Object> task;
			String initiatorName = null;
			// Distinct initiator ids, each with the name from the query, passed to queryUserInfo
			// after the loop.
			Set<Long> user = new HashSet<>();
			Map<Long, String> userInfoMap = new HashMap<Long, String>();
			while (iter.hasNext()) {
				DynamicObject row = iter.next();

				task = new HashMap(14);
				Long initiatorId = (Long) row.get("initiatorId");
				initiatorName = row.getString(INITIATOR);
				// Tasks with an empty initiator id are not looked up and later get blank avatar
				// fields.
				if (WfUtils.isNotEmpty(initiatorId)) {
					user.add(initiatorId);
					userInfoMap.put(initiatorId, initiatorName);
				}
				Long taskId = row.getLong("taskId");
				task.put("taskId", taskId);

				// 标签查询
				if (markMap.get(taskId) != null) {
					Set<String> set = markMap.get(taskId);
					
					// Mark values "100" and "60" are dropped, and the row's own priority is added
					// to the set. The result is a comma-joined string: marks {"100","7"} with
					// priority 50 give "7,50" or "50,7", because HashSet order is not defined.
					set.remove("100");
					set.remove("60");
					
					// A null priority is added as the string "null".
					set.add(String.valueOf(row.get("priority")));
					Iterator it = set.iterator();
					StringBuilder str = new StringBuilder();
					while (it.hasNext()) {
						str.append(String.valueOf(it.next())).append(",");
					}
					String value = str.toString();
					// Removes the trailing comma. The set holds at least the priority added just
					// above.
					value = value.length() == 0 ? "" : value.substring(0, value.length() - 1);
					task.put("priority",value );
				} else {
					// Without marks, the raw priority value is stored instead of a string.
					task.put("priority", row.get("priority"));
				}
				String starter = ResManager.loadKDString("发起的", "ProcessAssistantGetTasksCmd_5",
						"bos-wf-engine");
				// Gives initiator + "发起的" + bill name with no spaces. For en_US the three parts
				// are separated by spaces.
				String billName = row.get(INITIATOR) + starter + row.get(BILLNAME);
				if (lang.equals(Lang.en_US.toString())) {
					billName = row.get(INITIATOR) + " " + starter + " " +row.get(BILLNAME);
				}
				task.put(BILLNAME, billName);
				task.put("billId", row.get("billId"));
				task.put(INITIATOR, initiatorName);
				task.put("initiatorId", initiatorId);
				// The participant's current subject wins over the task subject when it is not
				// blank.
				if (StringUtils.isNotBlank(row.get(CURRENTSUBJECT))) {
					task.put(SUBJECT, row.get(CURRENTSUBJECT));
				} else {
					task.put(SUBJECT, row.get(SUBJECT));
				}
				task.put("formId", row.get("processingMobilePage"));
				task.put("type", row.get("type"));
				task.put("createDate", row.get("createDate"));

				String state = row.getString("state");
				String suspensionstate=row.getString("suspensionstate");
				// Manual suspension replaces the handle state. The coordinate check runs
				// afterwards, so a coordinate participant always shows willHandled, even when
				// suspended.
				if(ManagementConstants.SUSPENDED.getStateCode().equals(suspensionstate)){
					state="manualSuspended";
				}
				if("coordinate".equals(row.getString("type"))){
					state="willHandled";
				}
				// A missing state, or one that has no entry in stateMap, gives an empty label
				// rather than null.
				if(!WfUtils.isNotEmpty(state)||!WfUtils.isNotEmpty(stateMap.get(state))){
					task.put("text", "");
				}else{
					task.put("text", stateMap.get(state));
				}
				task.put("name", row.get("name"));
				task.put("category", row.get("category"));
				// Marks whether the task comes from a business source, judged from its source
				// value.
				task.put("isBizTask", TaskUtils.isBizTask(row.getString("source")));
				taskList.add(task);
			}
			
			// 获取用户信息头像
			Map<String, Map<String, Object>> userInfoMaps = ProcessAssistantUtil.queryUserInfo(user, userInfoMap);
			// Second pass over the finished page that fills the avatar fields for each task.
			Map<String, Object> objectMap;
			Iterator<Map<String, Object>> iters = taskList.iterator();
			while (iters.hasNext()) {
				objectMap = iters.next();
				Long initiatorId = (Long) objectMap.get("initiatorId");
				// When no user info came back at all, or the task has no initiator, both avatar
				// fields are set to empty strings.
				if (!WfUtils.isNotEmptyForMap(userInfoMaps) || !WfUtils.isNotEmpty(initiatorId)) {
					objectMap.put("userImgUrl", "");
					objectMap.put("openId", "");
					continue;
				}
				Map<String, Object> userInfo = userInfoMaps.get(initiatorId.toString());
				objectMap.put("userImgUrl", userInfo != null ? userInfo.get("imgUrl") : "");
				objectMap.put("openId", userInfo != null ? userInfo.get("openId") : "");
				// Replaces the name read from the query with the name from the user info. A user
				// missing from the info map gets an empty name.
				objectMap.put(INITIATOR, userInfo != null ? userInfo.get("name").toString() : "");
			}
			
		}
		// Empty when no task matches. Errors from the main query propagate to the caller.
		return taskList;
	}
}
