/*
 * Builds one page of finished process instances the user created, for display. execute selects
 * from t_wf_hiprocinst joined to its language table in the request locale, then adds entity, time,
 * subject and bill-name filters. It pages the rows and turns each into a map with a fixed form id,
 * localized completed text and a URL. Starter ids and names gathered in that loop are resolved in
 * one ProcessAssistantUtil.queryUserInfos call, and a second pass adds initiator name, image URL
 * and openId to each map.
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
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

/**
 * 已申请流程列表
 */
public class ProcessAssistantApplyedTasksCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = -6763502634294991131L;
    private Long userId;
    /**
     * start is a 1-based row position, and both start and limit must be non-null because they are
     * unboxed in arithmetic.
     */
    private Integer start;
    private Integer limit;
    private String timeFilter;
    private String starterOrSubjectFilter;
    private String entityFilter;
    private String beginDate;
    private String endDate;
    private String entityName;
    private static final String BILLNAME = "billName";
    private static final String SUBJECT = "subject";
    private static final String STARTNAME = "startname";
    private static final String INITIATORID = "initiatorId";
    private static final String PROCINSTID = "procinstid";

    public ProcessAssistantApplyedTasksCmd(Long userId, Integer start, Integer limit, String starterOrSubjectFilter, String timeFilter,String entityFilter, String beginDate, String endDate, String entityName) {
        this.userId = userId;
        this.start = start;
        this.limit = limit;
        this.starterOrSubjectFilter = starterOrSubjectFilter;
        this.timeFilter = timeFilter;
        this.entityFilter = entityFilter;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.entityName = entityName;
    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        // Maps each starter id to the start name stored on its row. It is handed to queryUserInfos
        // along with the id set.
        Map<Long, String> userInfoMap = new HashMap<>();
        List<Map<String, Object>> applyedInstances = new ArrayList<>();
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = "wf_hiprocinst";

        // Each call returns a select expression for a language-dependent column over aliases a and
        // b. The aliases billName, subject and startname are the keys used later to read each row.
        String billNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"FENTRABILLNAME",BILLNAME,"entrabillname");
        String subjectSQL =  WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"FSUBJECT",SUBJECT,SUBJECT);
        String startnameSQL =  WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,"fstartname",STARTNAME,STARTNAME);

        // Only enough rows for the requested page are fetched. For example, start 11 and limit 10
        // select top 20, and later 10 are skipped and 10 kept, giving rows 11–20.
        String sql = "SELECT top " + (start + limit - 1)
                + " a.FID procinstid, a.FENDTIME endTime," + billNameSQL + "," + subjectSQL + ", a.FBUSINESSKEY businesskey,"
                + "\ta.FSTARTUSERID startUserId, a.FENTITYNUMBER formId, a.FBILLNO billNo,"
                + startnameSQL
                + " from t_wf_hiprocinst a LEFT JOIN t_wf_hiprocinst_l b ON a.FID = b.FID AND b.FLOCALEID = ? "
                + "WHERE a.fcreatorid =? AND a.FENDTIME is not NULL AND a.FENDTYPE <> ? ";

        // Entity and time filters are appended after the base WHERE clause and before the optional
        // LIKE clauses below.
        sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql,entityFilter);
        sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, timeFilter, beginDate, endDate);
        List<Object> paramList = new ArrayList<>();
        // Parameter order matches the placeholders: locale for the JOIN, then creator id and the
        // excluded end type for the WHERE.
        paramList.add(lang);
        paramList.add(userId);
        paramList.add("20");

        if (WfUtils.isNotEmpty(starterOrSubjectFilter)) {
            // The subject filter matches anywhere in the localized subject, while the bill-name
            // filter below matches only a prefix. So "exp" finds "expense claim" but not "travel
            // expense".
            sql += " and ( b.fsubject like ? )";
            paramList.add("%" + starterOrSubjectFilter + "%");
        }
        if (WfUtils.isNotEmpty(entityName)) {
            sql += " and ( b.fentrabillname like ? )";
            paramList.add(entityName + "%");
        }
        // Newest-first order makes the top N and skip window select a consistent page.
        sql += " order by a.FcreateDate desc ";

        Set<Long> userIds = new HashSet<>();
        // The current user is always looked up, because rows with an empty starter use userId as
        // initiator.
        userIds.add(userId);

        try (DataSet ds = DB.queryDataSet("WfTaskCenter.t_wf_hiprocinst.queryGridData", WfUtils.WFS,
                sql, paramList.toArray())) {
            String startName = null;
            // Skips start - 1 rows and keeps at most limit rows of the top start + limit - 1
            // fetched.
            DynamicObjectCollection ret =  ORM.create().toPlainDynamicObjectCollection(ds,start - 1, limit);
            Iterator<DynamicObject> iter = ret.iterator();

            while (iter.hasNext()) {
                Map<String, Object> instance = new HashMap<>();
                DynamicObject row = iter.next();
                Long startUserId = row.getLong("startUserId");
                startName = row.getString(STARTNAME);

                // The starter id and name are recorded only when present. Otherwise the current
                // user stands in as initiator.
                if (WfUtils.isNotEmpty(startUserId)) {
                    userInfoMap.put(startUserId, startName);
                    userIds.add(startUserId);
                    instance.put(INITIATORID, startUserId);
                } else {
                    instance.put(INITIATORID, userId);
                }

                instance.put(BILLNAME, row.get(BILLNAME));
                instance.put("endTime", row.get("endTime"));
                instance.put(PROCINSTID, row.get(PROCINSTID));
                instance.put("businessKey", row.getString("businesskey"));
                // formId is fixed to the mobile approval view whatever form the row holds, and the
                // row's own formId is not copied.
                instance.put("formId", "wf_approvalmobileview_bac");
                instance.put("billNo", row.getString("billNo"));
                instance.put(SUBJECT, row.get(SUBJECT));
                instance.put("text", ResManager.loadKDString("已完成", "ProcessAssistantApplyedTasksCmd_1", "bos-wf-engine", new Object[0]));
                // The instance id column is cast to Long to build the web URL for this finished
                // application.
                String url = MessageServiceUtil.buildWebPageUrlForMyApplyed( ((Long)(row.get(PROCINSTID))));
                instance.put("url", url);
                applyedInstances.add(instance);
            }
        }
        // The lookup runs once, after the DataSet is closed, for all collected ids.
        Map<String, UserInfo> userInfos = ProcessAssistantUtil.queryUserInfos(userIds,userInfoMap);

        for (Map<String, Object> m:applyedInstances) {
            // The user info map is keyed by strings, so the Long initiator id is converted with
            // String.valueOf. Rows with no match get no initiator fields.
            String initiatorId = String.valueOf(m.get(INITIATORID)) ;
            UserInfo userInfo = userInfos.get(initiatorId);

            if(userInfo != null) {
                m.put("initiator", userInfo.getName());
                m.put("userImgUrl", userInfo.getImgUrl());
                m.put("openId", userInfo.getOpenId());
            }
        }
        return applyedInstances;
    }
}
