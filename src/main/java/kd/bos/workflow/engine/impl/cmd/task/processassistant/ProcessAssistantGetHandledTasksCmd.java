/*
 * Lists the workflow tasks a user has already handled, for the process assistant, as one map of
 * display fields per task. execute picks one of two SQL paths from two configuration flags: a join
 * of comment history with task history, or a query on comment history alone. Both paths add
 * multi-language columns, then entity and time filters through ProcessAssistantUtil, then an
 * optional LIKE search, and sort by comment time, newest first. Each path then cuts out one page
 * of rows, maps them, and calls getUserImgUrl to add the initiator's image URL and openId in one
 * batch.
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 获取已处理任务
 */
public class ProcessAssistantGetHandledTasksCmd implements Command<List<Map<String, Object>>>, Serializable {

   private static final long serialVersionUID = 7689957569521600593L;

   private Long userId;

   /**
    * One-based position of the first row to return. The query asks for top start+limit-1 rows and
    * then skips start-1 of them, so start=11 and limit=10 selects top 20 and returns rows 11 to
    * 20.
    */
   private Integer start;

   /**
    * Page size, used both in the top count and as the number of rows the page keeps after the
    * skip.
    */
   private Integer limit;

   /**
    * Passed with beginDate and endDate to ProcessAssistantUtil.sqlAddfilterCustome, which decides
    * how they narrow the where clause.
    */
   private String timeFilter;

   /**
    * When not empty, it is wrapped in % on both sides and matched with LIKE against the starter
    * name and subject columns.
    */
   private String starterOrSubjectFilter;

   private String entityFilter;

   private String beginDate;

   private String endDate;

   private static final String BILLNAME = "billName";

   private static final String INITIATOR = "initiator";

   private static final String SUBJECT = "subject";

   private static final String PRESENTASSIGNEE = "presentassignee";

   private static final String CURRENTSUBJECT = "currentsubject";

   public ProcessAssistantGetHandledTasksCmd(Long userId, Integer start, Integer limit, String starterOrSubjectFilter,
       String timeFilter, String entityFilter, String beginDate, String endDate) {
      this.userId = userId;
      this.start = start;
      this.limit = limit;
      this.starterOrSubjectFilter = starterOrSubjectFilter;
      this.timeFilter = timeFilter;
      this.entityFilter = entityFilter;
      this.beginDate = beginDate;
      this.endDate = endDate;
   }

   @Override
   public List<Map<String, Object>> execute(CommandContext commandContext) {
      // The single-table query is used only when both flags are true; otherwise the joined query
      // below runs.
      if (WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()) {
         return getHandledTasksBySingleRelationQuery(commandContext);
      }
      String lang = RequestContext.get().getLang().toString();// 获取当前语言
      // These aliases must match the ones used in the FROM clause: a and b for the task history
      // table and its language table, d and e for comment history.
      String masterTableAlias = "a", multiLangTableAlias = "b", entityNumber = "wf_hitaskinst";
      String billNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
          "fentityname", BILLNAME, "entityname");
      String startNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
          "FSTARTNAME", INITIATOR, "startname");
      String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias,
          "FSUBJECT", SUBJECT, "subject");
      String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias,
          multiLangTableAlias, "fpresentassignee", "presentassignee", "presentassignee");
      String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", "d",
          "e", "fcurrentsubject", CURRENTSUBJECT, CURRENTSUBJECT);
      List<Map<String, Object>> handledTaskList = new ArrayList<Map<String, Object>>();
      // Rows whose comment type is 'suggestion' are left out, and so are tasks whose execution
      // type matches the bound value "byAuto". Only tasks with the display flag "1" and an end
      // type other than 'pc' are kept. The language join e also repeats the user and type
      // conditions.
      String sql =
          "SELECT top " + (start + limit - 1) + " a.FID taskId," + billNameSQL + ",a.FBUSINESSKEY billId,"
              + startNameSQL + ",a.FSTARTERID initiatorId,a.fhandlestate handlestate," + subjectSQL + ","
              + presentAssigneeSQL + "," + currentSubjectSQL
              + ",a.FPROCESSINGMOBILEPAGE processingMobilePage,a.fcategory category,a.fsource source,d.ftype type, d.FTIME endTime"
              + " FROM t_wf_hicomment d LEFT JOIN t_wf_hicomment_l e on d.fid = e.fid and e.FLOCALEID = ? and d.FUSERID =? and d.ftype != 'suggestion' "
              + "INNER JOIN t_wf_hitaskinst a ON a.fid = d.FTASKID INNER JOIN t_wf_hitaskinst_l b ON a.FID = b.FID AND b.FLOCALEID = ? "
              + "where d.FUSERID =? and d.ftype != 'suggestion' and a.FEXECUTIONTYPE != ? and a.FISDISPLAY = ? AND a.fendtype != 'pc'";

      // 根据表单类型筛选
      sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, this.entityFilter);
      // 根据时间筛选
      sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, this.timeFilter, this.beginDate, this.endDate);

      // Parameter order must follow the placeholders as they appear in the SQL: e.FLOCALEID, the
      // join's d.FUSERID, b.FLOCALEID, the where d.FUSERID, FEXECUTIONTYPE, FISDISPLAY, then the
      // three LIKE values. Any filter helper that adds placeholders would shift this order.
      Object[] params;
      // The search clause is added after the entity and time filters, so its three placeholders
      // come last, matching the tail of the params array.
      if (WfUtils.isNotEmpty(starterOrSubjectFilter)) {
         // 标题过滤,模糊搜索
         sql += " and ( b.fstartname like ? or b.fsubject like ? or e.fcurrentsubject like ?)";
         // The same pattern is bound three times because the search covers the starter name, the
         // task subject and the per-comment current subject.
         params = new Object[] {lang, userId, lang, userId, "byAuto", "1", "%" + starterOrSubjectFilter + "%",
             "%" + starterOrSubjectFilter + "%", "%" + starterOrSubjectFilter + "%"};
      } else {
         // 非标题过滤
         params = new Object[] {lang, userId, lang, userId, "byAuto", "1"};
      }
      // The ordering is added after every filter so that all conditions stay in the where clause.
      // The top-N cut and the later skip both rely on the newest comments coming first.
      sql += " order by d.FTIME desc ";
      DataSet ds = DB.queryDataSet("ProcessAssistant.wf_hitask.queryGridData", DBRoute.workflow, sql, params);
      try {
         // Skips start-1 rows of the ordered result and keeps at most limit of them. With start=1
         // nothing is skipped.
         DynamicObjectCollection ret =
             ORM.create().toPlainDynamicObjectCollection(ds, start - 1, limit);
         Iterator<DynamicObject> iter = ret.iterator();
         // Collects each distinct initiator id so that user details are fetched in one query for
         // the whole page, not once per row.
         Set<Long> user = new HashSet<>();
         while (iter.hasNext()) {
            DynamicObject row = iter.next();
            Map<String, Object> handledTask = new HashMap<String, Object>();
            handledTask.put("taskId", row.get("taskId"));
            handledTask.put(BILLNAME, row.get(BILLNAME));
            handledTask.put("billId", row.get("billId"));
            handledTask.put(INITIATOR, row.get(INITIATOR));
            // 流程发起人id
            Long initiatorId = (Long)row.get("initiatorId");
            handledTask.put("initiatorId", initiatorId);
            if (WfUtils.isNotEmpty(initiatorId)) {
               user.add(initiatorId);
            }
            handledTask.put("endTime", row.get("endTime"));
            // The per-comment current subject takes priority, and the task subject is used only
            // when the current subject is blank.
            if (StringUtils.isNotBlank(row.get(CURRENTSUBJECT))) {
               // 当前处理人主题
               handledTask.put(SUBJECT, row.get(CURRENTSUBJECT));
            } else {
               // 流程任务主题
               handledTask.put(SUBJECT, row.get(SUBJECT));
            }
            handledTask.put("formId", row.get("processingMobilePage"));
            // The default status text comes from the handle state. Comment types coordinate and
            // forceReject replace it just below.
            handledTask.put("text", TaskHelper.getHandledStatusDesc(row.getString("handlestate")));
            // 当前处理节点名称
            handledTask.put("activityname", row.get(PRESENTASSIGNEE));
            String type = row.getString("type");
            if ("coordinate".equals(type)) {
               handledTask.put("text",
                   ResManager.loadKDString("已处理", "ProcessAssistantGetHandledTasksCmd_1", "bos-wf-engine", new Object[] {}));
            }else if ("forceReject".equals(type)) {
               handledTask.put("text", ResManager.loadKDString("已强制驳回", "ProcessAssistantGetHandledTasksCmd_2", "bos-wf-engine", new Object[] {}));
            }
            handledTask.put("category", row.getString("category"));// 单据分类
            handledTask.put("isBizTask", TaskUtils.isBizTask(row.getString("source"))); // 是否为业务待办
            handledTaskList.add(handledTask);
         }
         // 获取用户头像
         getUserImgUrl(handledTaskList, user);
      } finally {
         // Closing in finally frees the DataSet even when row mapping or the user lookup throws.
         if (ds != null) {
            ds.close();
         }
      }
      return handledTaskList;
   }

   /**
    * Reads both the task fields and the comment fields from t_wf_hicomment and its language table,
    * so no task history join is needed. It keeps only the listed comment types and execution
    * types, the latter including a single blank. The paging, mapping and user lookup match
    * execute. Here the status text is overridden only for the coordinate type.
    */
   private List<Map<String, Object>> getHandledTasksBySingleRelationQuery(CommandContext commandContext) {
      String lang = RequestContext.get().getLang().toString();// 获取当前语言
      String masterTableAlias = "a", multiLangTableAlias = "b";
      String billNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias,
          "fentityname", BILLNAME, "entityname");
      String startNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias,
          "FSTARTNAME", INITIATOR, "startname");
      // The subject is taken from fcurrentsubject under the alias subject, so row.get(SUBJECT)
      // below already holds the current subject and needs no fallback check.
      String subjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias,
          "fcurrentsubject", SUBJECT, CURRENTSUBJECT);
      String presentAssigneeSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias,
          multiLangTableAlias, "fpresentassignee", "presentassignee", "presentassignee");
      String currentSubjectSQL = WfMultiLangUtils.getGeneralLangSQL("wf_hicomment", masterTableAlias, multiLangTableAlias,
          "fcurrentsubject", CURRENTSUBJECT, CURRENTSUBJECT);
      List<Map<String, Object>> handledTaskList = new ArrayList<Map<String, Object>>();
      StringBuilder sb = new StringBuilder();
      // The three base placeholders are, in order: the language id for b.FLOCALEID, the user id
      // for a.FUSERID, and the display flag for FISDISPLAY.
      String sql =
          sb.append("SELECT top ").append(start + limit - 1)
              .append(" a.ftaskid taskId,a.FBUSINESSKEY billId,a.FSTARTERID initiatorId,a.fhandlestate handlestate,")
              .append("a.FPROCESSINGMOBILEPAGE processingMobilePage,a.ftype type,a.FTIME endTime,a.fcategory category,a.fsource source,")
              .append(billNameSQL).append(",").append(startNameSQL).append(",").append(subjectSQL).append(",")
              .append(presentAssigneeSQL).append(",").append(currentSubjectSQL)
              .append(" FROM t_wf_hicomment a")
              .append(" LEFT JOIN t_wf_hicomment_l b on a.fid = b.fid and b.FLOCALEID = ?")
              .append(" where a.FUSERID =? ")
              .append("and a.ftype in ('message','comment','coordinate', 'converted', 'event') ")
              .append("and a.fexecutiontype in ('byHand','byExpireAuto','skip','jump','enterBoundary','frozen','abandon','cancel','addSignBefore','compensation', ' ') ")
              .append("and a.FISDISPLAY = ? AND a.fendtype != 'pc'").toString();

      // 根据表单类型筛选
      sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, this.entityFilter);
      // 根据时间筛选
      sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, this.timeFilter, this.beginDate, this.endDate);
      Object[] params;
      if (WfUtils.isNotEmpty(starterOrSubjectFilter)) {
         // 标题过滤,模糊搜索
         sql += " and (b.fstartname like ? or b.fcurrentsubject like ?)";
         // The two LIKE values follow the three base values because the search clause is appended
         // after the entity and time filters.
         params = new Object[] {lang, userId, "1", "%" + starterOrSubjectFilter + "%", "%" + starterOrSubjectFilter + "%"};
      } else {
         // 非标题过滤
         params = new Object[] {lang, userId, "1"};
      }
      // The ordering must come after all filters, and the page cut taken from top start+limit-1
      // depends on it.
      sql += " order by a.FTIME desc ";
      DataSet ds = DB.queryDataSet("ProcessAssistant.wf_hitask.queryGridData", DBRoute.workflow, sql, params);
      try {
         // Same one-based paging as execute: start=3 and limit=5 fetches top 7, skips 2, and
         // returns rows 3 to 7.
         DynamicObjectCollection ret =
             ORM.create().toPlainDynamicObjectCollection(ds, start - 1, limit);
         Iterator<DynamicObject> iter = ret.iterator();
         Set<Long> user = new HashSet<>();
         while (iter.hasNext()) {
            DynamicObject row = iter.next();
            Map<String, Object> handledTask = new HashMap<String, Object>();
            handledTask.put("taskId", row.get("taskId"));
            handledTask.put(BILLNAME, row.get(BILLNAME));
            handledTask.put("billId", row.get("billId"));
            handledTask.put(INITIATOR, row.get(INITIATOR));
            // 流程发起人id
            Long initiatorId = (Long)row.get("initiatorId");
            if (WfUtils.isNotEmpty(initiatorId)) {
               user.add(initiatorId);
            }
            handledTask.put("initiatorId", initiatorId);
            handledTask.put("endTime", row.get("endTime"));
            handledTask.put(SUBJECT, row.get(SUBJECT));
            handledTask.put("formId", row.get("processingMobilePage"));
            handledTask.put("text", TaskHelper.getHandledStatusDesc(row.getString("handlestate")));
            // 当前处理节点名称
            handledTask.put("activityname", row.get(PRESENTASSIGNEE));
            // Only coordinate comments get the fixed handled text; every other type keeps the text
            // derived from the handle state.
            if ("coordinate".equals(row.getString("type"))) {
               handledTask.put("text",
                   ResManager.loadKDString("已处理", "ProcessAssistantGetHandledTasksCmd_1", "bos-wf-engine", new Object[] {}));
            }
            handledTask.put("category", row.getString("category"));// 单据分类
            handledTask.put("isBizTask", TaskUtils.isBizTask(row.getString("source"))); // 是否为业务待办
            handledTaskList.add(handledTask);
         }
         // 获取用户头像
         getUserImgUrl(handledTaskList, user);
      } finally {
         // Frees the DataSet whether or not the mapping loop completes.
         if (ds != null) {
            ds.close();
         }
      }
      return handledTaskList;
   }

   /**
    * Fetches user details once for the collected initiator ids, then writes userImgUrl and openId
    * into every task map. Both get an empty string when the map is empty, the task has no
    * initiator id, or the id has no entry.
    */
   private void getUserImgUrl(List<Map<String, Object>> handledTaskList, Set<Long> user){
      Map<String, Map<String, Object>> userInfoMap = ProcessAssistantUtil.queryUserInfo(user, null);
      for (Map<String, Object> objectMap : handledTaskList) {
         Long initiatorId = (Long)objectMap.get("initiatorId");
         if (WfUtils.isNotEmptyForMap(userInfoMap) && WfUtils.isNotEmpty(initiatorId)) {
            // The result map is keyed by the id's string form, so the Long must be converted
            // before lookup.
            Map<String, Object> userInfo = userInfoMap.get(initiatorId.toString());
            objectMap.put("userImgUrl", userInfo != null ? userInfo.get("imgUrl") : "");
            objectMap.put("openId", userInfo != null ? userInfo.get("openId") : "");
            continue;
         }
         // Reached when no user info came back or the initiator id is empty. Every map still gets
         // both keys, so callers never see them missing.
         objectMap.put("userImgUrl", "");
         objectMap.put("openId", "");
      }
   }

}
