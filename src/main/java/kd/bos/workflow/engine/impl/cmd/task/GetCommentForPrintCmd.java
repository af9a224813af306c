/*
 * Builds the approval history of one business key as a list of string maps ready for printing.
 * getProcess picks the process instances to cover and loads each one's BPMN model. getPrintComment
 * reads the comment rows for those instances and drops or replaces rows by node type, decision and
 * the latest-per-node rule. It parks Yunzhijia task rows in per-group lists that are appended
 * after the loop. getPrintCommentByType runs this over the main table and, when configured, the
 * third-party table, both writing into one shared list that is sorted last by time and step.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 *
 * 获取打印流转记录命令
 *
 */
public class GetCommentForPrintCmd implements Command<List<Map<String,String>>>, Serializable {
	
	private static final long serialVersionUID = 7010199708964686839L;
	
	/**
	 * Business key whose history execute prints; set only by the constructor.
	 */
	private String businessKey;
	
	/**
	 * These keys name the entries of each output map and, for several, the column aliases read
	 * back from query rows; COMMENT doubles as the source tag of main-table records and as a
	 * comment type value.
	 */
	private static final String COMMENTID = "commentId";
	private static final String ASSIGNEE = "assignee";
	private static final String ACTIVITYNAME = "activityName";
	private static final String MESSAGE = "message";
	private static final String SIGNATURE = "signature";
	private static final String RESULTNAME = "resultName";
	private static final String ACTIVITYID = "activityId";
	private static final String TASKID = "taskId";
	private static final String GROUPID = "groupId";
	private static final String FTRUSTNAME = "ftrustname";
	private static final String ASSIGNORNAME = "assignorname";
	private static final String DELEGATE = "delegate";
	private static final String DECISIONTYPE = "decisionType";
	private static final String HICOMMENT = "T_WF_HICOMMENT";
	private static final String HICOMMENTMULTI = "T_WF_HICOMMENT_L";
	private static final String TRDHICOMMENT = "T_WF_TRDHICOMMENT";
	private static final String TRDHICOMMENTMULTI = "T_WF_TRDHICOMMENT_L";
	private static final String TIME = "time";
	private static final String PROCINSTID = "procinstId";
	private static final String PROINSTIDLOWER = "proinstid";
	private static final String SUPERPROCINSTID = "superProcInstId";
	private static final String USERNAMEFORMATTER = "userNameFormatter";
	private static final String BIZIDENTIFYKEY = "bizIdentifyKey";
	private static final String PRODEFID = "prodefid";
	private static final String PROCESS = "process";
	private static final String THROUGHRULE = "throughRule";
	private static final String OWNERID = "ownerId";
	private static final String COORDINATE= "coordinate";
	private static final String APPROVALTIME = "approvalTime";
	private static final String TRANSFER = "transfer";
	private static final String AUDITPROPNUMBER = "auditPropNumber";
	private static final String AUDITPROPNAME = "auditPropName";
	private static final String COMMENT = "comment";
	private static final String TYPE = "type";
	private static final String STEP = "step";
	public static final String ELEMENTTYPE = "elementType";
	private static final String SOURCESYSTEM = "sourcesystem";

	private final static Log logger = LogFactory.getLog(GetCommentForPrintCmd.class);
	
	public GetCommentForPrintCmd(String businessKey) {
		this.businessKey = businessKey;
	}
	
	/**
	 * Prints all records except reject and terminate ones, in ascending order, without
	 * latest-per-node filtering, user-task nodes or sub-processes; the three-argument overload
	 * passes its third argument on as isLastConstant.
	 */
	public List<Map<String,String>> execute(CommandContext commandContext) {
		return getPrintCommentByType(this.businessKey,false,false);
	}

	/**
	 * The two placeholders bind in order, the locale for the join on b first and the business key
	 * second, which is why getPrintComment passes {lang, businessKey}. Rows of type forceReject
	 * are always excluded. The instance filter is added only when results is not empty. Example:
	 * isDesc true with keys 7 and 9 appends " and a.FPROCINSTID in (7,9) order by a.fstep
	 * DESC,a.FTIME desc".
	 */
	public static String getPrintCommentSql(Boolean isDesc, String table, String multiTable, Map<Long, BpmnModel> results,String source){
		String masterTableAlias = "a";
		String multiLangTableAlias = "b";
		String entityNumber = "wf_hicomment";
		/*
		 * 批注任务办理人姓名
		 */
		String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FASSIGNEE", ASSIGNEE, ASSIGNEE);
		/*
		 * 活动节点名称
		 */
		String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FACTIVITYNAME", ACTIVITYNAME, ACTIVITYNAME);
		/*
		 * 审批意见
		 */
		String messageSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FMESSAGE", MESSAGE, MESSAGE);
		/*
		 * 审批结果
		 */
		String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FRESULTNAME", RESULTNAME, "resultname");
		/*
		 * 被委托人名称
		 */
		String assignorNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias, multiLangTableAlias, "ftrustname", ASSIGNORNAME, ASSIGNORNAME);

		String subActivitiNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias, multiLangTableAlias, "fsubactivityname", "subactivityname", "subactivityname");

		String sourceSystem = "";
		// Only third-party tables carry a source-system column, so the column and its trailing
		// comma are inserted only for source "thirdComment"; otherwise the empty string leaves the
		// select list unchanged.
		if("thirdComment".equals(source)) {
			sourceSystem = "a.fsourcesystem sourcesystem, ";
		}
		// Table c is left-joined only to supply superprocinstid, which getPrintComment uses to
		// tell sub-process rows from top-level ones.
		String sql = new StringBuilder()
				.append("SELECT a.FID commentid,a.FPROCINSTID procinstid,a.FACTIVITYID activityId,a.FSTEP step, a.FTYPE type,a.FOWNERID ownerId,").append(sourceSystem)
				.append("a.FTASKID taskId, a.FGROUPID groupId, a.FTIME approvalTime, a.FRESULTNUMBER resultNumber, a.FBIZIDENTIFYKEY bizIdentifyKey, ")
				.append(assigneeSQL).append(", a.FDECISIONTYPE decisionType, a.fusernameformatter userNameFormatter, ")
				.append(activityNameSQL).append(", ").append(subActivitiNameSQL).append(", ").append(messageSQL).append(", a.fsignature signature, ")
				.append(resultNameSQL).append(",").append(assignorNameSQL).append(",c.fsuperprocinstid superprocinstid FROM ")
				.append(table).append(" a LEFT JOIN ").append(multiTable).append(" b ON a.FID = b.FID and b.flocaleid = ? LEFT JOIN t_wf_hiprocinst c ON a.fprocinstid = c.fid WHERE a.FBUSINESSKEY = ? and ftype != '")
				.append("forceReject").append("'")
				.toString();

		if(results.size() >0){
			String procinstIdsSql = getProcinstIdsSql(results);
			sql = sql + " and a.FPROCINSTID in ("+procinstIdsSql+")";
		}

		// Descending puts the highest step first and breaks ties by newest time; ascending goes by
		// time and uses step only for ties. The latest-per-node logic depends on this: descending
		// keeps the first row seen per activity, ascending keeps the last.
		if (isDesc) {
			sql += " order by a.fstep DESC,a.FTIME desc";
		} else {
			sql += " order by a.FTIME asc ,a.fstep asc";
		}
		return sql;
	}


	/**
	 * Joins the keys with commas in the map's iteration order, e.g. keys 7 and 9 give "7,9"; the
	 * break on the last index avoids a trailing comma. An empty map yields an empty string, which
	 * callers avoid by checking the size first.
	 */
	public static String getProcinstIdsSql(Map<Long, BpmnModel> results){
		StringBuilder procinstIdsSql = new StringBuilder();
		Object[] resultKeySet = results.keySet().toArray();
		for(int i = 0;i <resultKeySet.length; i++){
			procinstIdsSql.append(resultKeySet[i]);
			if(i == resultKeySet.length -1) {break;}
			procinstIdsSql.append(",");
		}
		return procinstIdsSql.toString();
	}

	/**
	 * 获取流转信息，如果isDesc为true则进行倒序排列，如果isLastConstant为true则只保留各节点最新的审批意见
	 *
	 * @param businessKey
	 * @param results
	 * @param hasReject
	 * @param isLastConstant
	 * @param isDesc
	 * @param includeUserTask
	 * @param includeSSCImageUpload
	 * @param comments
	 * @param sdf
	 * @param table
	 * @param multiTable
	 * @param source thirdComment or comment
	 * @return
	 */
	public static List<Map<String, String>> getPrintComment(String businessKey, Map<Long, BpmnModel> results, boolean hasReject,
														  boolean isLastConstant, Boolean isDesc, Boolean includeUserTask, Boolean includeSSCImageUpload,
														  List<Map<String, String>> comments, SimpleDateFormat sdf, String table, String multiTable, String source) {
		// comments is both input and output: rows are appended to the caller's list, and in
		// latest-per-node mode entries already in it, possibly from an earlier call over another
		// table, can be replaced or decide whether a row is kept.
		String lang = RequestContext.get().getLang().toString();
		List<String> actIds = new ArrayList<>();// 活动节点列表，判断主表活动节点id不重复
		Map<Long, String> yzjIdGroup = new HashMap<>();//云之家节点 groupId对应活动id
		Map<String,Integer> yzjActivityNum = new HashMap<>();//云之家节点actId对应的数量
		Object[] params = new Object[] { lang, businessKey };
		String sql = getPrintCommentSql(isDesc,table,multiTable,results,source);
		try (DataSet ds = DB.queryDataSet("wf_task.getCommnet", DBRoute.workflow, sql, params)){
			Iterator<Row> iter = ds.iterator();
			// removeyzjPTaskId is used only on the descending path; yzjs holds Yunzhijia records
			// per group id until they are moved into comments.
			List<Long> removeyzjPTaskId = new ArrayList<>();//云之家中可以被移除的任务组id
			Map<Long,List<Map<String, String>>> yzjs = new HashMap<>();//云之家任务审批记录
			String assignee = null;
			String userNameFormatter = null;
			while (iter.hasNext()) {
				Row r = iter.next();
				Map<String, String> c = new HashMap<>();
				c.put(COMMENTID, r.getString(COMMENTID));
				// 审批人
				assignee = r.getString(ASSIGNEE);
				// 流程实例ID
				Long processInstanceId = Long.valueOf(r.getString(PROCINSTID));
				// 被委托人ID
				Long ownerId = r.getLong(OWNERID);
				// 被委托人名称
				String assignorName = r.getString(ASSIGNORNAME);
				// Behaviour tags are built as comma-terminated lists whose last comma is cut
				// below, e.g. a delegated coordinate row ends with "delegate,coordinate" and the
				// matching display names.
				StringBuilder auditPropNumberSB = new StringBuilder();
				StringBuilder auditPropNameSB = new StringBuilder();
				// A row counts as delegated when it has both an owner id and an assignor name; an
				// owner id without a name on a comment-type row is treated as a transfer further
				// down.
				if (!WfUtils.isEmpty(ownerId) && !WfUtils.isEmpty(assignorName)) {// 如果 被委托人ID不为空 && 被委托人名称不为空
					// 替换为带`委托`标识样式的被委托人
					assignee = TaskDelegateUtil.getDelegateAssigneeName(assignorName, assignee, "replace");
					auditPropNumberSB.append(DELEGATE).append(",");// 属性行为编码 添加 委托
					auditPropNameSB.append(ResManager.loadKDString("委托", "GetCommentForPrintCmd_4", "bos-wf-engine", new Object[0])).append(",");// 属性行为名称 添加 委托
				}

				userNameFormatter = r.getString(USERNAMEFORMATTER);// 审批人显示格式
				c.put(ASSIGNEE, assignee);
				String activityId = r.getString(ACTIVITYID);
				String activitiName = r.getString(ACTIVITYNAME);
				Task element = null;
				// The model is looked up only for instances returned by getProcess. Rows of other
				// instances, and rows whose activity is no task of the model, keep element null,
				// carry no elementType and skip all node-type filters.
				if(WfUtils.isNotEmpty(activityId) && WfUtils.isNotEmpty(processInstanceId)&&results.get(processInstanceId) !=null) {
					element = results.get(processInstanceId).getMainProcess().findFlowElementsOfTypeAndId(Task.class, activityId, false);
				}
				if (element != null) {
					if ("RPATask".equals(element.getType())){// 自动化任务，不打印流转记录
						continue;
					}
					if ("SSCApprove".equals(element.getType())){// 共享服务审批任务，流转记录把子任务节点名称带出来
						String subActivityName = r.getString("subactivityname");
						if (StringUtils.isNotBlank(subActivityName)){
							activitiName = activitiName + '-' + subActivityName;
						}
					}
					c.put(ELEMENTTYPE, element.getType());
				}
				c.put(TASKID, r.getString(TASKID));
				c.put("source",source);
				if("thirdComment".equals(source)){
					c.put("SOURCESYSTEM",r.getString(SOURCESYSTEM));
				}
				c.put(ACTIVITYNAME, activitiName);
				c.put(ACTIVITYID, r.getString(ACTIVITYID));
				c.put(RESULTNAME, r.getString(RESULTNAME));
				String message = r.getString(MESSAGE);
				message = WfUtils.isEmpty(message) ? null: message.replace("<br>", "\r\n");// 为保证附言中换行能在流转信息中正常显示，把
																						   // 流转信息附言 中的<br>特殊符号替换为换行
				c.put(MESSAGE, message);
				c.put(SIGNATURE, r.getString(SIGNATURE));
				c.put(STEP, r.getString(STEP));
				c.put(BIZIDENTIFYKEY, r.getString(BIZIDENTIFYKEY));
				// Times are formatted to whole seconds and sortComment parses this same text back,
				// so two records within one second are ordered by step.
				c.put(TIME, sdf.format(r.getDate(APPROVALTIME)));
				c.put(USERNAMEFORMATTER, WfUtils.isEmpty(userNameFormatter) ? assignee : userNameFormatter);
				String type = r.getString(TYPE);
				if (COORDINATE.equals(type)) {
					auditPropNumberSB.append(COORDINATE).append(',');// 属性行为编码 添加 请求协办
					auditPropNameSB.append(WfConfigurationUtil.getCoordinateName()).append(',');// 属性行为名称 添加 请求协办
				}
				if (COMMENT.equals(type) && !WfUtils.isEmpty(ownerId) && WfUtils.isEmpty(assignorName)) {
					auditPropNumberSB.append(TRANSFER).append(',');// 属性行为编码 添加 转交
					auditPropNameSB.append(WfConfigurationUtil.getTransferName()).append(',');// 属性行为名称 添加 转交
				}

				String auditPropNumber = auditPropNumberSB.toString();
				String auditPropName = auditPropNameSB.toString();
				// When no tag applied, AUDITPROPNUMBER and AUDITPROPNAME are left out of the map
				// instead of being stored as empty strings.
				if (WfUtils.isNotEmpty(auditPropNumber) && WfUtils.isNotEmpty(auditPropName)) {
					c.put(AUDITPROPNUMBER, auditPropNumber.substring(0, auditPropNumber.length() - 1));
					c.put(AUDITPROPNAME, auditPropName.substring(0, auditPropName.length() - 1));
				}

				// Yunzhijia rows skip the node-type, reject and latest-per-node checks below; the
				// helpers decide per group what goes into yzjs or, in descending full mode,
				// straight into comments.
				if (element != null && "YunzhijiaTask".equals(element.getType()) && WfUtils.isNotEmpty(processInstanceId)) {// 云之家任务过滤
					if (isDesc) {//降序
						filterDescYzjComment(processInstanceId, hasReject, isLastConstant, comments, actIds, removeyzjPTaskId, yzjs, r, c, activityId, element);
					} else {
						filterAscYzjComment(processInstanceId, hasReject, isLastConstant, comments, actIds, removeyzjPTaskId, yzjs, r, c, activityId, element, yzjIdGroup, yzjActivityNum);
					}

				}else {
					if (element != null) {
						String elementType = element.getType();
						UserTask firstUserTask = BpmnModelUtil.getFirstUserTask(results.get(processInstanceId).getMainProcess());
						if (firstUserTask != null) {
							String firstUserTaskNumber = firstUserTask.getNumber();
							String currentElementNumber = element.getNumber();
							// element is non-null only when results has this instance's model, so
							// the lookup above cannot miss. Example: with includeUserTask true, a
							// sub-process row (superprocinstid not 0) at the node numbered like
							// the model's first user task is skipped, while a top-level row there
							// is printed. No filter applies when the model has no first user task.
							if ((!includeUserTask && "UserTask".equals(elementType))
									|| (includeUserTask && r.getLong("superprocinstid") != 0 && firstUserTaskNumber.equals(currentElementNumber))
									|| (!includeSSCImageUpload && ("SSCImageUpload".equals(elementType) || "SSCImageUploadNew".equals(elementType)))) {
								continue;// 跳过不需要打印的节点
							}
						}
					}

					// Without hasReject, both reject and terminate decisions are dropped, matched
					// case-insensitively.
					if (!hasReject && ("reject".equalsIgnoreCase(r.getString(DECISIONTYPE)) || "terminate".equalsIgnoreCase(r.getString(DECISIONTYPE)))) {
						continue;
					}

					if (isLastConstant) {//只显示最新活动节点审批意见
						// A third-party record is kept only if the list already holds an entry
						// with the same activity id and task id; nothing is removed.
						if("thirdComment".equals(source)){
							boolean include = false;
							for(Map<String,String> comment : comments){
								String taskId = r.getString(TASKID);
								if(activityId!= null && activityId.equals(comment.get(ACTIVITYID)) && taskId!= null&& taskId.equals(comment.get(TASKID))){
									include = true;
									break;
								}
							}
							if(include){
								comments.add(c);
							}
						}else if (isDesc) {// 降序
							if (actIds.contains(activityId)) {
								continue;
							}
							comments.add(c);
							actIds.add(activityId);
						} else {// 升序
							// Rows arrive oldest first, so an earlier entry for the same activity
							// gives way to the newer one. The loop breaks right after removing,
							// since continuing a for-each over the changed list would throw
							// ConcurrentModificationException.
							for (Map<String, String> comment : comments) {
								if (activityId != null && activityId.equals(comment.get(ACTIVITYID))) {
									comments.remove(comment);
									break;
								}
							}
							comments.add(c);
						}
					} else {
						comments.add(c);
					}
				}
			}
			//将云之家数据加入流转记录
			for(List<Map<String,String>> l:yzjs.values()){
				comments.addAll(l);
			}
			return comments;
		}
	}

	/**
	 * A row whose task id equals its group id is the group's own record and is never printed;
	 * other rows are member records added to their group's list in yzjs. yzjIdGroup maps group to
	 * activity and yzjActivityNum counts groups per activity, letting latest-per-node mode drop
	 * earlier groups of a repeated activity.
	 */
	private static void filterAscYzjComment(Long proinstId, boolean hasReject, boolean isLastConstant, List<Map<String, String>> comments,
											List<String> actIds, List<Long> removeyzjPTaskId, Map<Long,List<Map<String, String>>> yzjs, Row r, Map<String, String> c,
											String activityId, Task element, Map<Long, String> yzjIdGroup,Map<String,Integer> yzjActivityNum) {
		// 升序
		if (r.getLong(TASKID).longValue() == r.getLong(GROUPID).longValue()) {
			// Every other group of this activity is removed from yzjs, leaving this row's group.
			// Example: groups 11 and 12 on activity A; at group 12's own row, group 11's list is
			// dropped. The map and count are not trimmed, so later repeats of this removal change
			// nothing.
			if(isLastConstant && yzjActivityNum.get(activityId) != null && yzjActivityNum.get(activityId)>1){//只打印最新节点
				for (Map.Entry<Long,String> entry : yzjIdGroup.entrySet()){
					Long groupId = entry.getKey();
					if (entry.getValue() != null && entry.getValue().equals(activityId) && groupId != null &&  !groupId.equals(r.getLong(GROUPID))){
						yzjs.remove(groupId);
					}
				}

			}
		} else {
			// The first member of a group creates its list, registers the activity in actIds and
			// yzjIdGroup, and raises the activity's group count.
			c.put(THROUGHRULE, BpmnModelUtil.getYunzhijiaThroughRules((YunzhijiaTask)element,proinstId));
			if (yzjs.get(r.getLong(GROUPID)) == null) {
				List<Map<String, String>> yzjcs = new ArrayList<>();
				yzjs.put(r.getLong(GROUPID),yzjcs);
				actIds.add(activityId);
				yzjIdGroup.put(r.getLong(GROUPID),activityId);
				int size = yzjActivityNum.get(activityId) == null ? 0 :yzjActivityNum.get(activityId);
				yzjActivityNum.put(activityId,++size);
			}
			// In latest-per-node mode rejected members are dropped regardless of hasReject;
			// otherwise hasReject decides.
			if (isLastConstant) {
				if(!"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))){
					yzjs.get(r.getLong(GROUPID)).add(c);
				}
			} else {
				if (hasReject || !"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {
					yzjs.get(r.getLong(GROUPID)).add(c);
				}
			}
		}
	}

	/**
	 * In full mode, member rows gather in yzjs by group id. The group's own row moves the gathered
	 * list into comments, unless that row is a reject without hasReject, and then deletes it. In
	 * latest-per-node mode the group's own row keeps only the first non-reject group of each
	 * activity. Any other group is removed and marked in removeyzjPTaskId so its later members are
	 * ignored.
	 */
	private static void filterDescYzjComment(Long proinstId, boolean hasReject, boolean isLastConstant, List<Map<String, String>> comments,
											 List<String> actIds, List<Long> removeyzjPTaskId, Map<Long,List<Map<String, String>>> yzjs, Row r, Map<String, String> c,
											 String activityId, Task element) {
		if (r.getLong(TASKID).longValue() == r.getLong(GROUPID).longValue()) {
			if (isLastConstant) {
				if(!"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))){
					if (!actIds.contains(activityId)) {
						List<Map<String, String>> yzjcs = new ArrayList<>();
						yzjs.put(r.getLong(GROUPID),yzjcs);
						actIds.add(activityId);
					} else {
						removeyzjPTaskId.add(r.getLong(GROUPID));
						yzjs.remove(r.getLong(GROUPID));
					}
				}else{
					removeyzjPTaskId.add(r.getLong(GROUPID));
					yzjs.remove(r.getLong(GROUPID));
				}
			} else {
				// Task id equals group id here, so this finds the list gathered by the group's
				// members; it is removed afterwards whether or not it was copied.
				if(yzjs.get(r.getLong(TASKID))!=null){
					if(!"reject".equalsIgnoreCase(r.getString(DECISIONTYPE)) || hasReject){
						comments.addAll(yzjs.get(r.getLong(TASKID)));
					}
				}
				yzjs.remove(r.getLong(TASKID));
			}
		} else {
			// A group seen for the first time starts its list with this record; later members are
			// appended subject only to hasReject.
			c.put(THROUGHRULE, BpmnModelUtil.getYunzhijiaThroughRules((YunzhijiaTask)element,proinstId));
			if (yzjs.get(r.getLong(GROUPID)) == null) {
				if (!isLastConstant) {// 显示全部记录
					if (hasReject || !"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {
						List<Map<String, String>> yzjcs = new ArrayList<>();
						yzjcs.add(c);
						yzjs.put(r.getLong(GROUPID),yzjcs);
					}
				} else {
					// Latest-per-node mode takes a new group's first member whatever its decision,
					// but never revives a group marked removed.
					if (!removeyzjPTaskId.contains(r.getLong(GROUPID))) {// 已移除的任务组不再加入
						List<Map<String, String>> yzjcs = new ArrayList<>();
						yzjcs.add(c);
						yzjs.put(r.getLong(GROUPID),yzjcs);
						actIds.add(activityId);
					}
				}

			} else {
				if (hasReject || !"reject".equalsIgnoreCase(r.getString(DECISIONTYPE))) {
					yzjs.get(r.getLong(GROUPID)).add(c);
				}
			}
		}
	}

	/**
	 * The main table is read only when getProcess found instances. The third-party table is read
	 * whenever printTrdApprovalRecord is set, even with an empty map, in which case its query has
	 * no instance filter. One SimpleDateFormat serves both formatting and the final sort's
	 * parsing.
	 */
	public static List<Map<String, String>> getPrintCommentByType(String businessKey, boolean hasReject, boolean isLastConstant, Boolean isDesc, Boolean includeUserTask, Boolean includeSSCImageUpload, Boolean includeSubPro, String entityNumber, Boolean isAllComments) {
		List<Map<String, String>> comments = new ArrayList<>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<Long, BpmnModel> results = getProcess(businessKey,includeSubPro,entityNumber,isAllComments);
		if(results.size() >0){
			getPrintComment(businessKey,results,hasReject,isLastConstant, isDesc, includeUserTask, includeSSCImageUpload, comments,sdf,HICOMMENT,HICOMMENTMULTI,COMMENT);
		}

		Boolean printTrdApprovalRecord = WfConfigurationUtil.printTrdApprovalRecord();
		if(printTrdApprovalRecord){
			getPrintComment(businessKey,results,hasReject,isLastConstant, isDesc, includeUserTask, includeSSCImageUpload, comments,sdf,TRDHICOMMENT,TRDHICOMMENTMULTI,"thirdComment");
		}

		if (isDesc) {
			sortComment(comments, sdf, "desc");
		} else {
			sortComment(comments, sdf, "asc");
		}
		return comments;
	}
	
	/**
	 * Same flow as the nine-argument overload, with no entity filter and isAllComments false.
	 */
	@Deprecated
	public static List<Map<String, String>> getPrintCommentByType(String businessKey, boolean hasReject, boolean isLastConstant, Boolean isDesc, Boolean includeUserTask, Boolean includeSSCImageUpload, Boolean includeSubPro) {
		List<Map<String,String>> comments = new ArrayList<>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<Long,BpmnModel> results = getProcess(businessKey,includeSubPro,null,false);
		if(results.size() >0){
			getPrintComment(businessKey,results,hasReject,isLastConstant, isDesc,includeUserTask,includeSSCImageUpload,comments,sdf,HICOMMENT,HICOMMENTMULTI,COMMENT);
		}

		Boolean printTrdApprovalRecord = WfConfigurationUtil.printTrdApprovalRecord();
		if(printTrdApprovalRecord){
			getPrintComment(businessKey,results,hasReject,isLastConstant, isDesc,includeUserTask,includeSSCImageUpload,comments,sdf,TRDHICOMMENT,TRDHICOMMENTMULTI,"thirdComment");
		}

		if (isDesc) {
			sortComment(comments, sdf, "desc");
		} else {
			sortComment(comments, sdf, "asc");
		}
		return comments;
	}
	/**
	 * Returns descValue for order "desc" and otherValue for anything else, so each comparison
	 * branch states both directions once.
	 */
	private static int compareWithFiled(String order,int descValue,int otherValue) {
		if ("desc".equals(order)) {
			return descValue;
		}
		return otherValue;
	}

	/**
	 * Sorts by the formatted time, then by step. Equal times are ordered by step. Equal times with
	 * equal steps compare as equal. An unparseable
	 * time is logged and treated as equal.
	 */
	private static void sortComment(List<Map<String, String>> comments, SimpleDateFormat sdf,String order) {
		// List.sort is stable, so records with equal time and step keep their insertion order,
		// e.g. main-table records before third-party ones.
		comments.sort(new Comparator<Map<String, String>>() {
			private Log logger = LogFactory.getLog(getClass());
			@Override
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				try {
					// Example: o1 at 10:00:05 and o2 at 10:00:03 give -1 for "desc", putting o1
					// first, and 1 for "asc".
					long o1Time = sdf.parse(o1.get(TIME)).getTime();
					long o2Time = sdf.parse(o2.get(TIME)).getTime();
					if(o1Time > o2Time) {
						return compareWithFiled(order,-1,1);
					}else if(o1Time == o2Time) {
						// Steps are stored as strings and compared numerically, so step "10" sorts
						// after "9".
						Integer o1Step = Integer.valueOf(o1.get(STEP));
						Integer o2Step = Integer.valueOf(o2.get(STEP));
						if(o1Step > o2Step) {
							return compareWithFiled(order,-1,1);
						}else if(o1Step.equals(o2Step)) {
							return 0;
						}else {
							return compareWithFiled(order,1,-1);
						}
					}else {
						return compareWithFiled(order,1,-1);
					}
				} catch (ParseException e) {
					logger.error(WfUtils.getExceptionStacktrace(e));
				}
				return 0;
			}
		});
	}	

	/**
	 * The third argument becomes isLastConstant; the rest fixes ascending order, no user-task
	 * nodes, SSC image upload included, no sub-processes and no entity filter.
	 */
	public static List<Map<String, String>> getPrintCommentByType(String businessKey, boolean hasReject, boolean order) {
		return getPrintCommentByType(businessKey, hasReject, order,
				Boolean.FALSE, Boolean.FALSE, Boolean.TRUE,
				Boolean.FALSE, "", Boolean.FALSE);
	}
	
	/**
	 * Maps instance id to BPMN model for the instances to print, empty when businessKey is empty.
	 * Instances are read newest-created first into a LinkedHashMap, so the early returns stop at
	 * the newest matching top-level instance. BizFlow instances never get a model; they only admit
	 * their sub-processes when includeSubPro is false.
	 */
	public static Map<Long,BpmnModel> getProcess(String businessKey, Boolean includeSubPro,String entityNumber,Boolean isAllComments) {
		logger.debug(String.format("【get-process-instance】 [%s],[%s],[%s],[%s]",businessKey,includeSubPro,entityNumber,isAllComments));
		Map<Long,BpmnModel> result = new HashMap<>();
		
		if (WfUtils.isNotEmpty(businessKey)) {
			List<Object> paramsList = new ArrayList<>(8);
			StringBuilder sql = new StringBuilder("select a.FPROCINSTID proinstid,a.FPROCDEFID prodefid,a.FSUPERPROCINSTID superprocinstid,a.fprocesstype processtype from t_wf_hiprocinst a ");
			sql.append(" where a.FBUSINESSKEY = ? ");
			paramsList.add(businessKey);
			// With isAllComments and an entity number only the entity filter applies; otherwise
			// instances with end type "20" are excluded and the entity filter is added when given.
			if (isAllComments && WfUtils.isNotEmpty(entityNumber)) {
				// 查询该实体下的所有流程实例
				sql.append("   and a.fentitynumber=?  ");
				paramsList.add(entityNumber);
			} else {
				// 排除结束类型为 20 的流程实例
				sql.append("  and a.fendtype<> ? ");
				paramsList.add("20");
				if (WfUtils.isNotEmpty(entityNumber)) {
					sql.append(" and a.fentitynumber=?  ");
					paramsList.add(entityNumber);
				}
			}
			sql.append(" order by a.fcreatedate desc");
			// Keyed by instance id so a sub-process can look up its parent's type below; insertion
			// keeps the creation-date order.
			Map<Long, DynamicObject> hiProIns = new LinkedHashMap<>();
			try (DataSet ds = DB.queryDataSet("ApprovalRecord.t_wf_execution.queryExecutionInfo", DBRoute.workflow,
					sql.toString(), paramsList.toArray())) {
				DynamicObjectCollection dynamicObjects = ORM.create().toPlainDynamicObjectCollection(ds);
				if (dynamicObjects == null) {
					return result;
				}
				for (DynamicObject dyn : dynamicObjects) {
					hiProIns.put(dyn.getLong(PROINSTIDLOWER),dyn);
				}
			}

			for (Map.Entry<Long, DynamicObject> entry : hiProIns.entrySet()) {
				DynamicObject dynamicObject = entry.getValue();
				String processType = dynamicObject.getString("processtype");
				if ("BizFlow".equals(processType)) {
					continue;
				}

				Long procinstDefId = dynamicObject.getLong(PRODEFID);
				Long procinstId = dynamicObject.getLong(PROINSTIDLOWER);
				// 父流程实例id
				Long superProcessInsId = dynamicObject.getLong("superprocinstid");

				// 如果需要返回子流程处理记录，不用对是否是子流程进行判断。
				if (includeSubPro) {
			    	// The return condition reduces to !isAllComments with no parent. Example: rows
			    	// sub S, top-level M, older top-level M0 give {S, M} and stop at M; with
			    	// isAllComments all three stay.
			    	BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procinstDefId, procinstId);
					result.put(procinstId, bpmnModel);
					// 如果为所有流转记录，继续遍历
					if((!isAllComments || superProcessInsId.longValue() !=0) && superProcessInsId.longValue() ==0) {
						return result;
					}
				} else {
					// 如果不需要，则返回父流程处理记录
					if (superProcessInsId.longValue() == 0) {
						// A top-level instance ends the scan here unless isAllComments.
						BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procinstDefId, procinstId);
						result.put(procinstId, bpmnModel);
						
						if(!isAllComments) {
							return result;
						}
					} else {
						// 父流程为业务流程时，才返回处理记录
						if (hiProIns.get(superProcessInsId) != null) {
							// A sub-process is added only when its parent is among the queried
							// instances and is a BizFlow.
							if("BizFlow".equals(hiProIns.get(superProcessInsId).getString("processtype"))) {
								BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(procinstDefId, procinstId);
								result.put(procinstId, bpmnModel);
							}						
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads every remaining row, leaving iter exhausted. Rows are kept only when element is a
	 * Yunzhijia task and procInstId is not empty, a test independent of the row, so either all
	 * rows or none are kept.
	 */
	@Deprecated
	private static boolean ignoreCoordinateRecordForSpecialScene(Task element,Long procInstId, Iterator<Row> iter) {
		boolean flag = false;
		List<Map<String, Object>> tempDataList = new ArrayList<>(2);
		try {
			while (iter.hasNext()) {
				Row r = iter.next();
				if (element != null && "YunzhijiaTask".equals(element.getType())
						&& WfUtils.isNotEmpty(procInstId)) {
					Map<String, Object> map = new HashMap<>(12);
					map.put(STEP, r.getString(STEP));
					map.put(ACTIVITYNAME, r.getString(ACTIVITYNAME));
					map.put(ACTIVITYID, r.getString(ACTIVITYID));
					map.put(BIZIDENTIFYKEY, r.getString(BIZIDENTIFYKEY));
					map.put(OWNERID, r.getLong(OWNERID));
					map.put(TASKID, r.getLong(TASKID));
					map.put(COMMENTID, r.getString(COMMENTID));
					map.put(ASSIGNEE, r.getString(ASSIGNEE));
					map.put(RESULTNAME, r.getString(RESULTNAME));
					map.put(TYPE, r.getString(TYPE));
					map.put(GROUPID, r.get(GROUPID));
					map.put(DECISIONTYPE, r.getString(DECISIONTYPE));
					tempDataList.add(map);
				}
			}
			String requestOwner = "";
			String requestAssignee = "";
			String rejectAssignee = "";
			String allAssignee = "";
			// Later rows overwrite earlier ones: the last coordinate row with a non-zero owner
			// sets the requester's name and assignee; a reject row whose task id equals its group
			// id sets allAssignee, other reject rows set rejectAssignee.
			if (tempDataList.size() > 0) {
				for (Map<String, Object> map : tempDataList) {
					String type = String.valueOf(map.get(TYPE));
					Long taskId = Long.parseLong(String.valueOf(map.get(TASKID)));
					// A missing or empty group id is read as 0.
					Long groupId = map.get(GROUPID) != null && map.get(GROUPID) != "" ? Long.parseLong(String.valueOf(map.get(GROUPID))) : 0L;
					if (COORDINATE.equals(type) && (Long.parseLong(String.valueOf(map.get(OWNERID))) != 0L)) {// 如果是请求协办
						Long requestOwenId = Long.parseLong(String.valueOf(map.get(OWNERID)));
						requestOwner = getOwnerName(requestOwenId);
						requestAssignee = (String) map.get(ASSIGNEE);
					}
					if("reject".equalsIgnoreCase(String.valueOf(map.get(DECISIONTYPE)))){
						if (groupId.longValue() == taskId.longValue()) {// 第一个驳回
							allAssignee = (String) map.get(ASSIGNEE);
						} else {
							rejectAssignee = (String) map.get(ASSIGNEE);
						}
					}
				}
			}
			// Example: allAssignee "u1", requestOwner "u2", rejectAssignee "u3", requestAssignee
			// "u4" gives true; an empty requestOwner is contained in any string and gives false.
			// Any exception is logged and yields false.
			if (WfUtils.isNotEmpty(allAssignee) && !allAssignee.contains(requestOwner) && WfUtils.isNotEmpty(rejectAssignee) && !rejectAssignee.contains(requestAssignee)) {
				flag = true;
			}

		} catch (Exception e) {
			logger.error("invoke method ignoreCoordinateRecordForSpecialScene occurred exception:"+WfUtils.getExceptionStacktrace(e));
		}
		return flag;
	}

	/**
	 * Returns the user's name in the current language from the base-data route, reading only the
	 * first row, or "" when none exists.
	 */
	@Deprecated
	private static String getOwnerName(Long owenId) {
		String owner = "";
		StringBuilder sql = new StringBuilder(" select ftruename  from  t_sec_user_l  where fid= ").append(owenId);
		sql.append(" and  flocaleid=").append("'").append(RequestContext.get().getLang().name()).append("'");
		try (DataSet ds = DB.queryDataSet("wf_task.getIsRequestCoordinate", DBRoute.basedata, sql.toString(), null)) {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				owner = iter.next().getString("ftruename");
			}
		}
		return owner;
	}

}
