/*
 * Builds the process assistant's page of running workflows started by one user, as a list of maps
 * for display. One paged query reads top-level scope executions with their localized bill name,
 * subject and node name. Each row becomes a map keyed by process instance id in a LinkedHashMap,
 * so newest-first order survives. A second query reads the task participants of each non-suspended
 * instance and gathers their ids in each map's "text" entry. A final pass resolves those ids and
 * the initiators to names through ProcessAssistantUtil, then rewrites "text" into a waiting-for
 * message.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 流程助手, 获取已申请中的流程
 *
 */
public class ProcessAssistantGetApplyTasksCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = -5787880624231193278L;

    private Long userId;
    /**
     * 1-based position of the first row wanted; it sets both the TOP row count and the skip offset
     * used when paging.
     */
    private Integer start;
    /**
     * Page size; rows are read only up to position start + limit - 1.
     */
    private Integer limit;
    /** 时间筛选 */
    private String timeFilter;
    /** 标题/申请人筛选 */
    private String starterOrSubjectFilter;
    /** 单据筛选 */
    private String entityFilter;
    /** 开始时间 */
    private String beginDate;
    /** 结束时间 */
    private String endDate;

    private static final String SUBJECT = "subject";
    private static final String PROCESSINSTANCEID = "processinstanceid";
    private static final String INITIATORID = "initiatorId";
    private static final String SUSPENSIONSTATE = "suspensionState";
    private static final String USERNAME = "username";
    private static final String CATEGORY = "category";
    /**
     * Resource key shared by both plain "waiting" messages in the final pass.
     */
    private static final String PROCESSASSISTANTGETAPPLYTASKSCMD_6 = "ProcessAssistantGetApplyTasksCmd_6";

    public ProcessAssistantGetApplyTasksCmd(Long userId, Integer start, Integer limit, String starterOrSubjectFilter, String timeFilter,
        String entityFilter, String beginDate, String endDate) {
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
        Map<String, Map<String, Object>> proinstMap = new LinkedHashMap<>();
        Set<Long> userIds = new HashSet<>();
        Map<Long, String> userInfoMap = new HashMap<>();
        // Locale of the current request, bound as the first parameter to pick the language row in
        // t_wf_execution_l.
        String lang = RequestContext.get().getLang().toString();

        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = "wf_execution";
        // 获取格式化的单据名称 billname
        String billNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FENTRABILLNAME", "billname",
            "entrabillname");
        //标题
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FSUBJECT", "subject", "subject");
        //节点名称
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FACTIVITYNAME",
            "activityname", "activityname");

        // 记录in语句的参数
        StringBuilder proinstIdsSB = new StringBuilder();
        // start是起始位置 limit是每页条数
        String sql = "SELECT DISTINCT top " + (start + limit - 1) + " " + billNameSQL + "," + subjectSQL + "," + activityNameSQL
            + ",a.FBUSINESSKEY businesskey,a.FcreateDate createdate,a.FACTID actid,a.FPROCDEFID processdefinitionid,a.FPROCINSTID processinstanceid,a.FSUSPENSIONSTATE suspensionState,a.FENTITYNUMBER entiynumber, a.FSTARTUSERID startUserId  FROM t_wf_execution a "
            + " LEFT JOIN t_wf_execution_l b ON a.FID = b.FID AND b.FLOCALEID = ? "
            + " WHERE a.fcreatorid = ? AND a.FISSCOPE = '1' AND a.FSUPEREXEC = 0 ";

        // Entity and time filters are appended before the subject condition and the ORDER BY so
        // the clauses stay in valid order; the parameter arrays below hold only the locale, the
        // creator and the optional subject pattern.
        sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, entityFilter);
        sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, timeFilter, beginDate, endDate);

        Object[] params;
        // The subject filter is a contains match on the localized subject, e.g. "leave" is bound
        // as "%leave%" in third place.
        if (WfUtils.isNotEmpty(starterOrSubjectFilter)) {
            sql += " and ( b.fsubject like ? )";
            params = new Object[] {lang, userId, "%" + starterOrSubjectFilter + "%"};
        } else {
            params = new Object[] {lang, userId};
        }

        // Newest first; both the TOP window and the paging below rely on this order.
        sql += " order by a.FcreateDate desc ";

        try (DataSet ds = DB.queryDataSet("ProcessAssistant.wf_task.queryGridData", DBRoute.workflow, sql, params);) {
            // Skips start - 1 rows of the TOP result and keeps at most limit. For example, start
            // 11 and limit 10 read TOP 20 rows and return rows 11 to 20, while start 1 gives
            // offset 0.
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start - 1, limit);
            // Every row was created by userId, so that user's name, image and openId are looked up
            // once and used as the initial initiator details for all rows.
            Map<String, Object> userInfo = ProcessAssistantUtil.queryUserInfo(userId, null);
            Iterator<DynamicObject> iter = ret.iterator();
            Map<String, Object> applyTask;
            while (iter.hasNext()) {
                DynamicObject row = iter.next();
                applyTask = new HashMap<>();
                applyTask.put("billName", row.get("billname"));
                applyTask.put("createDate", row.get("createdate"));
                applyTask.put("procinstid", row.get(PROCESSINSTANCEID));
                applyTask.put("businessKey", row.get("businesskey"));
                long startUserId = row.getLong("startUserId");
                // Stored as a long (0 when empty) because the participant loop unboxes it with a
                // cast and tests it against 0.
                applyTask.put(INITIATORID, WfUtils.isNotEmpty(startUserId) ? startUserId : 0l);
                applyTask.put("initiator", userInfo.get("name"));
                applyTask.put("userImgUrl", userInfo.get("imgUrl"));
                applyTask.put("openId", userInfo.get("openId"));
                applyTask.put("formId", "wf_approvalpagemobile_bac");
                applyTask.put(SUBJECT, row.get(SUBJECT));
                applyTask.put(SUSPENSIONSTATE, row.get(SUSPENSIONSTATE));
                // Suspended instances get their label here and stay out of the participant query.
                // The final pass looks that label up as a user id and changes it only on a match.
                if (ManagementConstants.SUSPENDED.getStateCode().equals(row.get(SUSPENSIONSTATE))) {
                    applyTask.put("text", ResManager.loadKDString("已挂起", "ProcessAssistantGetApplyTasksCmd_1", "bos-wf-engine"));
                } else {
                    proinstIdsSB.append(row.get(PROCESSINSTANCEID)).append(",");
                }

                if (WfUtils.isNotEmpty(startUserId)) {
                    userIds.add(startUserId);
                }
                // Keyed by the instance id as a string. A repeated id replaces the map but keeps
                // its first position in the LinkedHashMap.
                proinstMap.put(String.valueOf(row.getLong(PROCESSINSTANCEID)), applyTask);
            }
        }
        //查询待审批人
        if (proinstIdsSB.length() > 0) {
            // Drops the trailing comma, e.g. "101,102," becomes "(101,102)" for the IN list; the
            // ids come from the numeric instance column.
            String inProinstIds = "(" + proinstIdsSB.substring(0, proinstIdsSB.length() - 1) + ")";
            String usernameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "a", "al", "fusername", USERNAME, USERNAME);
            // Reads, for each task of the listed instances, its category, its handle state and
            // each 'participant' entry's user id and name in the request's language.
            String sqlForUser = "SELECT a.FUSERID userId,b.FPROCINSTID procinstId,b.fcategory category,b.fhandlestate handlestate,"
                + usernameSQL + " from t_wf_task b LEFT JOIN t_wf_participant a ON a.FTASKID = b.FID LEFT JOIN t_wf_participant_l al on a.FID = al.FID WHERE al.FLocaleID = '"
                + Lang.get().toString() + "' and a.FTYPE = 'participant' and b.FPROCINSTID in " + inProinstIds;
            try (DataSet dataSet = DB.queryDataSet("wf.wf_task.queryGridData", DBRoute.workflow, sqlForUser, null);) {
                Iterator<Row> iter = dataSet.iterator();
                while (iter.hasNext()) {
                    Row r = iter.next();
                    Long proinst = r.getLong("procinstId");
                    Long userId = r.getLong("userId");
                    String category = r.getString(CATEGORY);
                    if (WfUtils.isNotEmpty(proinst)) {
                        // The instance ids in this query were taken from proinstMap, so each
                        // lookup finds its map.
                        Map<String, Object> applyTask = proinstMap.get(proinst.toString());
                        // Category is overwritten on each row, so with several tasks the last row
                        // read decides the approve or handle wording later.
                        applyTask.put(CATEGORY, category);
                        // Shared-service approval tasks show a state text from GraphCodecUtils
                        // instead of a participant list.
                        if ("SSCApprove".equals(category)) {
                            applyTask.put("text", String.format(ResManager.loadKDString("共享审批%s", "ProcessAssistantGetApplyTasksCmd_2", "bos-wf-engine"),
                                GraphCodecUtils.getSSCStateName(String.valueOf(r.get("handlestate")))));
                        } else if (WfUtils.isEmpty(userId)) {
                            // Rows without a user id add nothing, not even the initiator.
                            continue;
                        } else {
                            // Participant ids are collected as a comma-joined string, e.g. 11 then
                            // 12 give "11,12"; the final pass splits and resolves it.
                            if (WfUtils.isEmptyString(applyTask.get("text"))) {
                                applyTask.put("text", userId);
                            } else {
                                String text = applyTask.get("text").toString() + "," + userId;
                                applyTask.put("text", text);
                            }
                        }
                        userIds.add(userId);
                        // The localized participant name is passed to queryUserInfos alongside the
                        // ids.
                        userInfoMap.put(userId, r.getString(USERNAME));
                        if (applyTask != null) {
                            // The initiator is queued for name lookup unless it is absent (0) or
                            // the same as this participant.
                            long inititor = (Long)applyTask.get(INITIATORID);
                            if (inititor > 0 && inititor != userId.longValue()) {
                                userIds.add(inititor);
                            }
                        }
                    }
                }
            }
        }
        // Names are resolved and "text" is rewritten only when at least one user id was collected;
        // otherwise the maps keep their values as built above.
        if (!userIds.isEmpty()) {
            Map<String, UserInfo> userInfo = ProcessAssistantUtil.queryUserInfos(userIds, userInfoMap);
            UserInfo user = null;
            for (Map<String, Object> m : proinstMap.values()) {
                // No participant was found, so the instance is shown as running.
                if (WfUtils.isEmptyString(m.get("text"))) {
                    m.put("text", ResManager.loadKDString("正在运行", "ProcessAssistantGetApplyTasksCmd_3", "bos-wf-engine"));
                    continue;
                } else {
                    String suffix = ResManager.loadKDString("处理", "ProcessAssistantGetApplyTasksCmd_4", "bos-wf-engine");
                    // Audit-type categories use the approve wording, others the handle wording.
                    if (m.get(CATEGORY) != null && BpmnModelUtil.instanceofAuditTask(m.get(CATEGORY).toString())) {
                        suffix = ResManager.loadKDString("审批", "ProcessAssistantGetApplyTasksCmd_5", "bos-wf-engine");
                    }
                    String muserIds = m.get("text").toString();
                    // A comma means several participant ids to resolve.
                    if (muserIds.contains(",")) {
                        String[] idsStr = muserIds.split(",");
                        // Duplicates are dropped, and HashSet order decides which names are shown.
                        Set<String> ids = new HashSet<>(idsStr.length);
                        for (int i = 0; i < idsStr.length; i++) {
                            ids.add(idsStr[i]);
                        }
                        StringBuilder sb = new StringBuilder();
                        int j = 0;
                        String text = "";
                        for (String id : ids) {
                            // At most three names are listed. Meeting a further id after three
                            // resolved names switches to the form ending in "etc." and stops, e.g.
                            // four named ids show three names plus "etc.".
                            if (j > 2) {
                                text = String.format(ResManager.loadKDString("等待%1$s：%2$s等", "ProcessAssistantGetApplyTasksCmd_7", "bos-wf-engine"),
                                    suffix, sb.substring(0, sb.length() - 1));
                                break;
                            }
                            user = userInfo.get(id);
                            // Ids with no user info or a blank name are skipped and not counted
                            // toward the three.
                            if (WfUtils.isNotEmpty(id) && user != null && WfUtils.isNotEmpty(user.getName())) {
                                j++;
                                sb.append(user.getName()).append(",");
                            }
                        }
                        // Three or fewer names use the plain form; if none resolve, text becomes
                        // the empty string.
                        if (WfUtils.isEmpty(text) && sb.length() > 0) {
                            text = String.format(ResManager.loadKDString("等待%1$s：%2$s", PROCESSASSISTANTGETAPPLYTASKSCMD_6, "bos-wf-engine"),
                                suffix, sb.substring(0, sb.length() - 1));
                        }
                        m.put("text", text);
                    } else {
                        // A single id is looked up directly; if it has no named user, "text" keeps
                        // its earlier value.
                        user = userInfo.get(muserIds);
                        if (user != null && WfUtils.isNotEmpty(user.getName())) {
                            m.put("text", String.format(ResManager.loadKDString("等待%1$s：%2$s", PROCESSASSISTANTGETAPPLYTASKSCMD_6, "bos-wf-engine"),
                                suffix, user.getName()));
                        }
                    }
                }
                // Initiator name and image are replaced from the batch lookup when the initiator
                // id resolves; openId keeps the creator's value.
                user = userInfo.get(m.get(INITIATORID) + "");
                if (user != null) {
                    m.put("initiator", user.getName());
                    m.put("userImgUrl", user.getImgUrl());
                }
            }
        }
        // Returns the maps in newest-first order of creation date.
        return new ArrayList<>(proinstMap.values());
    }

}
