/*
 * Returns one page of process instances that the given user created and that have ended, newest
 * first, with multilingual bill name, subject, activity and starter columns. For each row it also
 * fills in the initiator's name, avatar and open id, a localised "completed" label, and a web URL.
 * The SQL is built in stages: a base SELECT, then literal filters from ProcessAssistantUtil, then
 * LIKE filters with placeholders, then the ORDER BY. The placeholder order must match the
 * paramList order. Rows are processed in two passes so that all starter ids can be resolved with a
 * single batch user lookup.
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
import kd.bos.workflow.service.impl.ThreadLocalVariables;

/**
 * 我发起的已完成的流程
 */
public class ProcessGetAssistantApplyedTasksCmd implements Command<DynamicObjectCollection>, Serializable {

	private static final long serialVersionUID = -6763502634294991131L;

	private Long userId;

	/**
	 * start is the zero-based row offset and limit is the page size; both must be non-null because
	 * they are unboxed.
	 */
	private Integer start;

	private Integer limit;

	/**
	 * Period code; "timecustom" uses beginDate and endDate, and other codes use the fixed periods.
	 */
	private String timeFilter;

	private String starterOrSubjectFilter;
	
	private String entityFilter;

	private String beginDate;

	private String endDate;

	/**
	 * Matched as a prefix of the bill name in the user's language.
	 */
	private String entityName;

	public ProcessGetAssistantApplyedTasksCmd(Long userId, Integer start, Integer limit, String starterOrSubjectFilter,
			String timeFilter, String entityFilter, String beginDate, String endDate, String entityName) {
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
	private static final String BILLNAME = "billName";
    private static final String SUBJECT = "subject";
    private static final String STARTNAME = "startname";
    private static final String INITIATORID = "initiatorId";
    private static final String PROCINSTID = "procinstid";
	@Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        Map<Long, String> userInfoMap = new HashMap<>();
        // Bound to b.FLOCALEID, so the language columns come from the current request's locale.
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = "wf_hiprocinst";
        String billNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FENTRABILLNAME", BILLNAME, "entrabillname");
        String subjectSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "FSUBJECT", SUBJECT, SUBJECT);
        String startnameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fstartname", STARTNAME, STARTNAME);
        String activitynameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "factivityname", "activityname", "activityname");
        // When the thread-local value is non-empty, an extra fprocesstype placeholder is added and
        // its value is bound after the end-type parameter.
        String noCodeFlow= ThreadLocalVariables.get();
        // TOP fetches start + limit rows; for example, start 20 and limit 10 fetch 30 rows, and
        // the paging call below skips 20 and keeps 10. The empty-string columns are placeholders
        // that are filled in later.
        String sql = "SELECT top " + (this.start.intValue() + this.limit.intValue()) + " a.FID procinstid, a.FENDTIME endTime," + billNameSQL + ","
                + subjectSQL + ", a.FBUSINESSKEY businesskey,"
                + "	a.FSTARTUSERID startUserId, a.FENTITYNUMBER formId, a.FBILLNO billNo,"+activitynameSQL+", a.fcreatedate createdate, a.fentitynumber entityNumber, "
                + "'' initiatorId, '' initiator, '' userImgUrl, '' openId, '' text, '' url,"+startnameSQL+" from t_wf_hiprocinst"
                + " a "
                + "LEFT JOIN t_wf_hiprocinst_l" + " b ON a.FID = b.FID AND b.FLOCALEID = ? "
                + "WHERE a.fcreatorid =? AND a.FENDTIME is not NULL AND a.FENDTYPE <> ? " +
                    (WfUtils.isEmpty(noCodeFlow)?"":" and a.fprocesstype = ? ");
        // These helpers append literals rather than placeholders, so they do not change the
        // parameter order.
        sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql, this.entityFilter);
        sql = ProcessAssistantUtil.sqlAddfilterCustome(sql, this.timeFilter, this.beginDate, this.endDate);
        // Parameters are added in the same order as the placeholders appear in the SQL.
        List<Object> paramList = new ArrayList();
        paramList.add(lang);
        paramList.add(this.userId);
        paramList.add("20");
        if(WfUtils.isNotEmpty(noCodeFlow))
            paramList.add(noCodeFlow);
        if (WfUtils.isNotEmpty(this.starterOrSubjectFilter)) {
            sql += " and ( b.fsubject like ? )";
            // The subject matches anywhere, while the bill name below matches only as a prefix.
            paramList.add("%" + this.starterOrSubjectFilter + "%");
        }

        if (WfUtils.isNotEmpty(this.entityName)) {
            sql += " and ( b.fentrabillname like ? )";
            paramList.add(this.entityName + "%");
        }

        // ORDER BY must come after every filter has been appended.
        sql += " order by a.FcreateDate desc ";
        Set<Long> userIds = new HashSet<>();
        // The requesting user is always looked up, because rows without a starter use that user as
        // initiator.
        userIds.add(this.userId);
        try (DataSet ds = DB
                .queryDataSet("WfTaskCenter.t_wf_hiprocinst.queryGridData", WfUtils.WFS, sql, paramList.toArray());) {
            String startName = null;
            DynamicObjectCollection ret = ORM.create()
                    .toPlainDynamicObjectCollection(ds, this.start.intValue(), this.limit.intValue());
            for (Iterator iter = ret.iterator(); iter.hasNext();) {
                DynamicObject row = (DynamicObject) iter.next();
                Long startUserId = row.getLong("startUserId");
                startName = row.getString(STARTNAME);
                if (WfUtils.isNotEmpty(startUserId)) {
                    // The row's start name overrides the profile name for that starter; if one
                    // user starts several rows, the last row's name wins.
                    userInfoMap.put(startUserId, startName);
                    userIds.add(startUserId);
                    row.set(INITIATORID, startUserId);
                } else {
                    row.set(INITIATORID, userId);
                }
                row.set("text", ResManager.loadKDString("已完成","ProcessAssistantApplyedTasksCmd_1","bos-wf-engine", new Object[]{}));
                row.set("url", MessageServiceUtil.buildWebPageUrlForMyApplyed((Long) row.get(PROCINSTID)));
            }
            // Disabled users or users with blank names are absent from the result, so their rows
            // keep empty initiator fields.
            Map<String, UserInfo> userInfos = ProcessAssistantUtil.queryUserInfos(userIds, userInfoMap);
            for (Iterator iteriter = ret.iterator(); iteriter.hasNext();) {
                DynamicObject row = (DynamicObject) iteriter.next();
                // Converted to a string to match the keys of the map returned by queryUserInfos.
                String initiatorId = String.valueOf(row.get(INITIATORID));
                UserInfo userInfo = userInfos.get(initiatorId);
                if (userInfo != null) {
                    row.set("initiator", userInfo.getName());
                    row.set("userImgUrl", userInfo.getImgUrl());
                    row.set("openId", userInfo.getOpenId());
                }
            }
            return ret;
        }
    }
}
