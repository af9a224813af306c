/*
 * Lists the finished no-code process instances a user created, one page at a time, with optional
 * entity, time, subject and bill-name filters. Each row is then enriched with the starter, the
 * process definition name, the duration and details from the newest comment. The SQL uses TOP
 * start+limit and can add a process-type condition taken from ThreadLocalVariables.
 * ProcessAssistantUtil appends entity and time conditions, and LIKE conditions come last. After
 * the ORM cuts out the page, the method fetches comments for the page's instances and reduces them
 * to the newest one per instance. It then looks up users for both starters and comment authors in
 * one call.
 */
package kd.bos.workflow.engine.impl.cmd.task.nocodeflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.UserInfo;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.separatestorage.SeparateStorageType;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

public class NoCodeFlowProcessGetAssistantApplyedTasksCmd implements Command<DynamicObjectCollection>, Serializable {

    private static final long serialVersionUID = -6763502634294991131L;
    /**
     * userId is matched against the creator column, so only instances this user created are
     * listed.
     */
    private Long userId;
    /**
     * start and limit page the results the same way as TOP: for example, start 0 and limit 20 read
     * 20 rows and keep all of them.
     */
    private Integer start;
    private Integer limit;
    private String timeFilter;
    private String starterOrSubjectFilter;
    private String entityFilter;
    private String beginDate;
    private String endDate;
    private String entityName;

    private static final String PROCINSTID = "procinstid";
    private static final String PROCESSINSTANCEID = "processinstanceid";
    private static final String PROCDEFID = "procDefId";
    private static final String PROCDEFNAME = "procDefName";
    private static final String USERID = "userid";
    private static final String STARTUSERID = "startUserId";
    private static final String STARTNAME = "startName";
    private static final String STARTUSERIMGURL = "startUserImgUrl";
    private static final String ACTIVITYID = "activityId";
    private static final String ACTIVITYNAME = "activityName";
    private static final String ACTIVITYUSERID = "activityUserId";
    private static final String ACTIVITYUSERNAME = "activityUserName";
    private static final String ACTIVITYUSERIMGURL = "activityUserImgUrl";
    private static final String CATEGORY = "category";
    private static final String HANDLESTATE = "handlestate";


    public NoCodeFlowProcessGetAssistantApplyedTasksCmd(Long userId, Integer start, Integer limit,
                                                        String starterOrSubjectFilter, String timeFilter,
                                                        String entityFilter, String beginDate, String endDate,
                                                        String entityName) {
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
    public DynamicObjectCollection execute(CommandContext commandContext) {
        String lang = RequestContext.get().getLang().toString();
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = EntityNumberConstant.getHiProcInstEntityNumber(SeparateStorageType.NOCODE.getKey());
        String billNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber,masterTableAlias,multiLangTableAlias,
                "FENTRABILLNAME","entityName","entrabillname");

        // The process-type condition and its parameter are both added only when the thread-local
        // value is non-empty. Both tests must stay in step, or the placeholders and parameters
        // stop lining up.
        String noCodeFlow = ThreadLocalVariables.get();
        // Rows must have a non-null end time, so running instances never appear, and the one
        // listed end type is also left out.
        String sql = "SELECT top " + (start + limit) + " a.FID procInstId, a.fbusinesskey businessKey,"
                + "\t" + "a.fstartuserid startUserId,"
                + "\t" + "'' startName,"
                + "\t" + "'' startUserImgUrl,"+billNameSQL
                + ", a.fentitynumber entityNumber, a.fprocdefid procDefId, '' procDefName, a.fcreatedate createdate, a.fendtime endTime, a.fbillno billNo, a.fendtype endType, a.fdeletereason deleteReason, '' initiatorId, '' initiator, '' userImgUrl, '' handleState, '' activityUserId, '' activityUserName, '' activityUserImgUrl, '' activityId, '' activityName, '' handletime, '' category from "
                + TableNameConstant.getHiProcInstTableName(SeparateStorageType.NOCODE.getKey()) + " a LEFT JOIN "
                +TableNameConstant.getHiProcInstTableName(SeparateStorageType.NOCODE.getKey())
                +"_l b ON a.FID = b.FID AND b.FLOCALEID = ? WHERE a.fcreatorid =? AND a.FENDTIME is not NULL AND a.FENDTYPE <> ? "
                +(WfUtils.isEmpty(noCodeFlow) ? "" :" and a.fprocesstype = ? ");
        // These helpers add entity-number and time conditions to the SQL text only; no parameters
        // are added for them in this method.
        sql = ProcessAssistantUtil.sqlAddEntityNumberFilter(sql,entityFilter);
        sql = ProcessAssistantUtil.sqlAddfilterCustome(sql,timeFilter,beginDate,this.endDate);
        List<Object> paramList = new ArrayList<Object>();
        paramList.add(lang);
        paramList.add(userId);
        paramList.add("20");
        if(WfUtils.isNotEmpty(noCodeFlow)){
            paramList.add(noCodeFlow);
        }
        // The subject filter matches anywhere in the text, so "lea" becomes "%lea%". The bill-name
        // filter below matches only prefixes, so "lea" becomes "lea%".
        if(WfUtils.isNotEmpty(starterOrSubjectFilter)){
            sql+=" and ( b.fsubject like ? )";
            paramList.add("%"+starterOrSubjectFilter+"%");
        }
        if (WfUtils.isNotEmpty(entityName)) {
            sql += " and ( b.fentrabillname like ? )";
            paramList.add(entityName + "%" );
        }
        // The ORDER BY clause is appended after every optional condition, so new conditions must
        // be added before this line.
        sql += " order by a.FcreateDate desc ";

        DataSet ds = DB.queryDataSet("WfTaskCenter.t_wf_nc_hiprocinst.queryGridData", WfUtils.WFS, sql, paramList.toArray());
        try {
            // Only the requested page is turned into objects, and the id collections below are
            // sized to that page.
            DynamicObjectCollection ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            Map<Long, DynamicObject> proinstMap = new LinkedHashMap<>();
            Set<Long> userIds = new HashSet<>(ret.size());
            Set<Long> procdefIds = new HashSet<>(ret.size());
            List<Long> procInstIds = new ArrayList<>(ret.size());
            for (DynamicObject dyObject : ret) {
                procInstIds.add(dyObject.getLong(PROCINSTID));
                userIds.add(dyObject.getLong(STARTUSERID));
                procdefIds.add(dyObject.getLong(PROCDEFID));
            }
            // Comments are read only for instances on this page, newest first.
            QFilter qFilter = new QFilter(PROCESSINSTANCEID, "in", procInstIds);
            DynamicObjectCollection cl = QueryServiceHelper.query(EntityNumberConstant.getHiCommentEntityNumber(SeparateStorageType.NOCODE.getKey()),
                    "processinstanceid,handlestate,userid,activityid,activityname,category,time", new QFilter[] {qFilter}, "time desc");

            // Because comments arrive newest first, the first comment seen for an instance is
            // normally kept, and a later one replaces it only if its time is strictly later. Each
            // comment author is added to userIds, so one lookup covers both starters and activity
            // users.
            if(WfUtils.isNotEmptyForCollection(cl)) {
                for (DynamicObject obj : cl) {
                    Long procInstId = obj.getLong(PROCESSINSTANCEID);
                    DynamicObject dynamicObject = proinstMap.get(procInstId);
                    if (dynamicObject == null || obj.getDate("time").after(dynamicObject.getDate("time"))) {
                        proinstMap.put(obj.getLong(PROCESSINSTANCEID), obj);
                    }
                    userIds.add(obj.getLong(USERID));
                }
            }
            Map<Long, String> procdefMap = ProcessAssistantUtil.getProcdefNameByProcdefId(procdefIds);
            // The map stays empty when there are no user ids, so every name and image URL below
            // falls back to "".
            Map<String, UserInfo> userInfoMap = new HashMap<>(ret.size());
            if (!userIds.isEmpty()) {
                userInfoMap = ProcessAssistantUtil.queryUserInfos(userIds);
            }

            for (DynamicObject dyObject : ret) {
                Date date = dyObject.getDate("createdate");
                Date endDate = dyObject.getDate("endtime");
                // The duration is end time minus creation time, or now minus creation time when
                // there is no end time; for example, 09:00 to 09:45 gives 2,700,000 ms.
                if(date != null) {
                    long totalDuration;
                    // 流程实例已结束，总时长 = 流程实例结束时间 - 创建时间
                    if (endDate != null) {
                        totalDuration = endDate.getTime() - date.getTime();
                    } else {
                        totalDuration = WfUtils.now().getTime() - date.getTime();
                    }
                    dyObject.set("handletime", WfUtils.formatTime(totalDuration));
                }
                Long startUserId = dyObject.getLong(STARTUSERID);
                if(WfUtils.isNotEmpty(startUserId)) {
                    // User details are keyed by the id as a string, hence toString.
                    UserInfo userInfo = userInfoMap.get(startUserId.toString());
                    dyObject.set(STARTUSERIMGURL, userInfo != null ? userInfo.getImgUrl() : "");
                    dyObject.set(STARTNAME, userInfo != null ? userInfo.getName() : "");
                }
                // The process name is set only when the definition lookup returned entries;
                // otherwise procDefName keeps its '' placeholder.
                if (WfUtils.isNotEmptyForMap(procdefMap)) {
                    dyObject.set(PROCDEFNAME, procdefMap.get(dyObject.getLong(PROCDEFID)));
                }
                // The row takes its category, handle state and activity from the newest comment of
                // its instance. The activity user fields are set only when that comment has a user
                // id.
                DynamicObject obj = proinstMap.get(dyObject.getLong(PROCINSTID));
                if (obj != null) {
                    dyObject.set(CATEGORY, obj.getString(CATEGORY));
                    dyObject.set(HANDLESTATE, obj.getString(HANDLESTATE));
                    dyObject.set(ACTIVITYID, obj.getString(ACTIVITYID));
                    dyObject.set(ACTIVITYNAME, obj.getString(ACTIVITYNAME));
                    Long activityUserId = obj.getLong(USERID);
                    if (WfUtils.isNotEmpty(activityUserId)) {
                        UserInfo userInfo = userInfoMap.get(activityUserId.toString());
                        dyObject.set(ACTIVITYUSERID, activityUserId);
                        dyObject.set(ACTIVITYUSERIMGURL, userInfo != null ? userInfo.getImgUrl() : "");
                        dyObject.set(ACTIVITYUSERNAME, userInfo != null ? userInfo.getName() : "");
                    }
                }
            }
            // The collection is returned from inside try, and the finally block still closes the
            // data set before control leaves the method.
            return ret;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }
}
