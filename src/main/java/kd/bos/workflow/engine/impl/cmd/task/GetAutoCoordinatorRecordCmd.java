/*
 * Builds the list of coordination records shown for one task group. execute reads finished
 * coordination comments with their attachments and invitation opinions. It then reads the
 * coordination participants tied to the group's task or to its child tasks. formatData runs over
 * the combined list to add attachments, avatars, display names and owner names.
 * taskIdMapAttechmentId is written while comments are read and read back during formatting.
 * Comment records come first in the result, oldest first, followed by participant records.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.flowchart.TaskHandleRecordsHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.SignatureUtils;

public class GetAutoCoordinatorRecordCmd implements Command<List<IApprovalRecordItem>> {

    private static Log logger = LogFactory.getLog(GetCoordinatorRecordCmd.class);

    /**
     * Group id this command reads records for; it is bound into both queries and also given to the
     * handle-records helper.
     */
    private Long groupId;

    /**
     * Key is task id and user id joined as text with no separator, followed by "_" and the
     * comment id. Value is a comma-joined list of attachment ids.
     */
    private Map<String, String> taskIdMapAttechmentId = new HashMap<>();
    /**
     * Built once in the constructor for groupId and reused by hasTransferRecords for every record,
     * so one command instance serves exactly one group.
     */
    private TaskHandleRecordsHelper handleRecordsHelper;

    private static final String FMESSAGE = "fmessage";
    private static final String FASSIGNEE = "fassignee";
    private static final String FCOORDINVITEOPINION = "fcoordinviteopinion";

    private static final String USERNAME = "username";

    private static final String USERNAMEFORMAT = "usernameformat";

    private static final String FUSERNAMEFORMATTER = "fusernameformatter";


    public GetAutoCoordinatorRecordCmd(Long groupId) {
        this.groupId = groupId;
        handleRecordsHelper = new TaskHandleRecordsHelper(groupId);// 已处理任务的处理记录
    }


    @Override
    public List<IApprovalRecordItem> execute(final CommandContext cct) {
        List<IApprovalRecordItem> coordinatorRecords = new ArrayList<>();
        //查询多语言信息
        coordinatorRecords.addAll(getCommentData());
        //查询当前节点信息
        coordinatorRecords.addAll(getCurrentRecord());

        // Formatting must follow getCommentData, because only that query fills
        // taskIdMapAttechmentId; formatting earlier would find no attachments.
        formatData(coordinatorRecords, cct);

        return coordinatorRecords;
    }

    private void formatData(List<IApprovalRecordItem> coordinatorRecords, final CommandContext commandContext) {
        // Used below to leave openId unset on the current user's own records.
        String currentUserId = RequestContext.get().getUserId();
        // The same map is handed to every WfUtils.getUserInfo call in this loop, so it spans all
        // records of the list.
        Map<Long, Map<String, String>> userInfos = new HashMap<>();
        for (IApprovalRecordItem i : coordinatorRecords) {
            if (WfUtils.isNotEmpty(i.getTaskId()) && WfUtils.isNotEmpty(i.getUserId())) {
                // Key built the same way as in getCommentData: task 100, user 7 and comment 55
                // give "1007_55".
                String attachmentIds = taskIdMapAttechmentId.get(i.getTaskId() + i.getUserId() + "_" + i.getCommentId());
                if (WfUtils.isNotEmpty(attachmentIds)) {
                    // State is overwritten with the full comma list, replacing the single first id
                    // set in getCommentData; for example "9" becomes "9,12".
                    i.setState(attachmentIds);
                    List<ApprovalAttachmentInfo> attachments = CoordinateRecordUtil.getApprovalAttachments(attachmentIds);
                    i.setAttachments(attachments);
                }
            }
            Long userId = i.getUserId();
            // When this returns null, the record keeps the assignee name from the query and keeps
            // any attachments just set.
            Map<String, String> m = WfUtils.getUserInfo(userInfos, userId, i.getAssignee(), false);// 准备记录
            if (m != null) {
                i.setAvatar(m.get("imgsrc"));
                // The name from the query is replaced by a space followed by the true name from
                // user info.
                i.setAssignee(" " + m.get("ftruename"));
                if (!currentUserId.equals(userId.toString())) {
                    i.setOpenId(m.get("fopenid"));
                }

                String assignee = i.getAssignee();

                // A record with no time counts as unfinished; every participant record from
                // getCurrentRecord lands here, because it is never given a time.
                if (WfUtils.isEmpty(i.getTime())) {
                    // 还没处理完
                    if (WfUtils.isNotEmpty(assignee) && assignee.contains("|")) {
                        // Only assignee text containing "|" is wrapped in the localized "is
                        // coordinating" message; other unfinished records keep the plain name.
                        i.setAssignee(String.format(ResManager.loadKDString("%1$s 正在协办", "GetCoordinatorRecordCmd_1", "bos-wf-engine", new Object[0]), assignee));
                    }
                    // 未处理完的，不显示附件信息
                    i.setAttachments(null);
                }
            }
            // 协办说明 需要国际化
            Long ownerId = i.getOwnerId();
            // Owner id 1 is shown as the localized system label; both queries in this class select
            // only rows with owner id 1.
            if (ownerId == 1L) {
                i.setOwnerName(ResManager.loadKDString("系统", "GetCoordinatorRecordCmd_2", "bos-wf-engine", new Object[0]));
            } else {
                DynamicObject hiparticipant = null;
                // For any other owner, the name is read from the historic participant link of this
                // task and owner, and only the first match is used.
                List<HistoricIdentityLinkEntity> entitys =
                        commandContext.getHistoricIdentityLinkEntityManager().findParticipantsByTaskIdAndUserId(
                                Long.valueOf(i.getTaskId()), ownerId, "participant", "usernameformatter,username");
                if (WfUtils.isNotEmptyForCollection(entitys)) {
                    hiparticipant = entitys.get(0).getDynamicObject();
                }
                ILocaleString nameFormat = new LocaleString();
                // Preference order is the formatted user name, then the plain user name; if
                // neither exists, the owner name is set to null.
                if (hiparticipant != null
                        && WfUtils.isNotEmpty(hiparticipant.getLocaleString("usernameformatter"))) {
                    nameFormat = hiparticipant.getLocaleString("usernameformatter");
                } else if (hiparticipant != null && WfUtils.isNotEmpty(hiparticipant.getLocaleString(USERNAME))) {
                    nameFormat = hiparticipant.getLocaleString(USERNAME);
                }

                String name = null;
                if (WfUtils.isNotEmpty(nameFormat)) {
                    name = nameFormat.getLocaleValue();
                }
                i.setOwnerName(name);
            }
        }
    }


    /**
     * 查询多语言信息
     */
    private List<IApprovalRecordItem> getCommentData() {
        // 添加附件信息
        // 查询评论附件信息 与 评论信息同步查询

        final String masterTableAlias = "a";
        final String multiLangTableAlias = "b";
        final String entityNumber = "wf_hicomment";


        // The aliases a and b passed to each of these helper calls must match the table aliases in
        // the FROM clause built below.
        String messageSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FMESSAGE, FMESSAGE, "message");
        String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fresultname", "fresultname", "resultname");
        String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FASSIGNEE, FASSIGNEE, "assignee");
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "factivityname", "factivityname", "activityname");
        String subActivityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fsubactivityname", "subactivityname", "subactivityname");
        String userNameFormatterSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FUSERNAMEFORMATTER, FUSERNAMEFORMATTER, USERNAMEFORMAT);


        List<IApprovalRecordItem> coordinatorRecords = new ArrayList<>();
        // The left join on attachments returns one row per attachment, so a comment with two
        // attachments comes back twice. Rows are limited to owner 1, type coordinate, this group
        // and the request language, and are ordered oldest first.
        String sql = "select " + messageSQL + ",a.fid commentId,a.ftaskid,a.frichtextmessage,a.fsignature,a.ftype,a.fuserid,"
                + resultNameSQL + "," + userNameFormatterSQL + ",a.fdecisiontype,a.ftime,a.fgroupid," + assigneeSQL + ",a.factivityid,"
                + activityNameSQL + ",a.fownerid,a.fispublic,a.fterminalway,c.furlid attachmentId," + subActivityNameSQL
                + " from t_wf_hicomment a left join t_wf_hicomment_l b on a.fid=b.fid left join t_wf_hiattachment c on c.fcontentId = a.fid where a.fownerid=1 and a.ftype='coordinate' and a.fgroupid=? and b.flocaleId=? ORDER BY a.ftime ASC";

        // The group id is bound as text and the language as the enum name of the request's
        // language.
        Object[] params = new Object[]{String.valueOf(groupId), RequestContext.get().getLang().name()};

        Set<Long> commentIds = new HashSet<>();
        try (DataSet ds = DB.queryDataSet("GetCoordinatorRecord", WfUtils.WFS, sql, params)) {
            Long userId = null;
            String userName = null;
            Long ownerId = null;
            Long taskId = null;
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                ApprovalRecordItem item = new ApprovalRecordItem();
                Row r = iter.next();
                r.getBoolean("fispublic");
                ownerId = r.getLong("fownerid");
                // The item's task id comes from fgroupid, which the query fixes to groupId, so
                // every comment record carries groupId as its task id.
                taskId = r.getLong("fgroupid");
                userId = r.getLong("fuserid");
                String userNameFormat = r.getString(FUSERNAMEFORMATTER);
                // Display name comes from the assignee and the name format via ParticipantHelper;
                // formatData replaces it whenever user info is found.
                userName = ParticipantHelper.getUserName(r.getString(FASSIGNEE), userNameFormat);
                item.setTaskId(taskId.toString());
                Long attachmentId = r.getLong("attachmentId");
                if (WfUtils.isNotEmpty(attachmentId)) {
                    // Same key format as formatData uses, task id followed directly by user id,
                    // then "_" and the comment id.
                    String key = taskId + "" + userId + "_" + r.getString("commentId");
                    // The first row of a comment stores its attachment id and goes on to build the
                    // item. Each later row of the same comment only appends its id, for example
                    // "9" then "9,12", and is skipped by continue so no duplicate item is made.
                    String attachmentIdsStr = taskIdMapAttechmentId.get(key);
                    if (WfUtils.isNotEmpty(attachmentIdsStr)) {
                        attachmentIdsStr = attachmentIdsStr + "," + attachmentId;
                        taskIdMapAttechmentId.put(key, attachmentIdsStr);
                        continue;
                    } else {
                        taskIdMapAttechmentId.put(key, attachmentId.toString());
                        item.setState(String.valueOf(attachmentId));
                    }
                }
                Long commentId = r.getLong("commentId");
                // These ids drive the opinion lookup after the loop.
                commentIds.add(commentId);
                item.setCommentId(r.getString("commentId"));// 添加协办ID;
                String richTextMessage = r.getString("frichtextmessage");
                // Rich text wins over the plain localized message whenever it is present.
                String message = WfUtils.isEmpty(richTextMessage) ? r.getString(FMESSAGE) : richTextMessage;
                item.setMessage(message);
                item.setUserId(userId);
                item.setUserStr(String.valueOf(userId));
                item.setAssignee(userName);
                item.setOwnerId(ownerId);
                Date time = r.getDate("ftime");
                if (time != null) {
                    // Time is stored both as a user-zone string and as epoch millis; a null time
                    // leaves both unset, which formatData treats as unfinished.
                    item.setTime(WfUtils.parseToUserZoneDateString(time));
                    item.setFormatTime(time.getTime());
                }
                item.setShowTransferRecord(hasTransferRecords(userId));// 是否显示转办记录
                item.setTerminalWay(r.getString("fterminalway"));// 添加终端方式
                String signature = r.getString(SignatureUtils.FSIGNATURE);
                if (WfUtils.isNotEmpty(signature)) {
                    item.setSignature(signature);
                }
                coordinatorRecords.add(item);
            }
        }

        // 有评论时查询协办意见
        if (!commentIds.isEmpty()) {
            // Skipped when no comment row was read, so a group without comments never runs the
            // entity load.
            try {
                //获取用户手动输入的协办意见
                DynamicObject[] commentDatas = BusinessDataServiceHelper.load(
                        "wf_hicomment",
                        "id, coordinviteopinion",
                        new QFilter[]{new QFilter("id", "in", commentIds)});
                if (commentDatas != null && commentDatas.length > 0) {
                    for (IApprovalRecordItem coordinatorRecord : coordinatorRecords) {
                        String commentId = coordinatorRecord.getCommentId();
                        for (DynamicObject commentData : commentDatas) {
                            // Matches the record's string comment id against the entity id as text
                            // and stops at the first match; the cost is records times loaded
                            // entities.
                            if (commentId.equals(commentData.getString("id"))) {
                                ILocaleString coordInviteOpinion = commentData.getLocaleString("coordinviteopinion");
                                // Takes the default item of the localized opinion, not the value
                                // for the request language.
                                String cio = coordInviteOpinion.getDefaultItem();
                                ((ApprovalRecordItem) coordinatorRecord).setCoordInviteOpinion(cio);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while loading opinions is logged at info level and swallowed, so the
                // records are still returned, just without opinions.
                logger.info(String.format("queryCoordinateRecord_hasError:[%s]", WfUtils.getExceptionStacktrace(e)));
            }
        }

        return coordinatorRecords;
    }


    /**
     * 查询当前节点的协办参与人
     */
    private List<IApprovalRecordItem> getCurrentRecord() {

        List<IApprovalRecordItem> coordinatorRecords = new ArrayList<>();

        final String entityName = "wf_participant";
        String userNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityName, "c", "d", "fusername", USERNAME, "username");
        String userNmaeFormatSQL = WfMultiLangUtils.getGeneralLangSQL(entityName, "c", "d", "fusernameformatter", USERNAMEFORMAT, USERNAMEFORMAT);
        // Selects coordination participants with owner 1 whose task or parent task is groupId,
        // joined to the locale table. Because the WHERE clause tests d.FLocaleID, a participant
        // with no locale row for the request language is left out.
        String sql = "select c.fownerId ownerId,c.fuserid userId, c.fispublic ispublic,c.ftaskid taskid," + userNameSQL + " ,"
                + userNmaeFormatSQL + " from t_wf_participant c left JOIN t_wf_participant_l d ON c.FID = d.FID  where c.ftype='coordinate' and c.fownerId=1 and (c.ftaskid=? or c.fparenttaskid=?) and d.FLocaleID =?";
        String lang = RequestContext.get().getLang().toString();
        Object[] params = new Object[]{groupId, groupId, lang};
        try (DataSet ds = DB.queryDataSet("GetCoordinatorRecord", DBRoute.workflow, sql, params)) {
            Long userId = null;
            String userName = null;
            Long ownerId = null;
            Long taskId = null;
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                ApprovalRecordItem item = new ApprovalRecordItem();
                Row r = iter.next();
                userId = r.getLong("userId");
                String userNameFormat = r.getString(USERNAMEFORMAT);
                userName = ParticipantHelper.getUserName(r.getString(USERNAME), userNameFormat);
                ownerId = r.getLong("ownerId");
                taskId = r.getLong("taskid");
                item.setUserId(userId);
                item.setUserStr(String.valueOf(userId));
                item.setAssignee(userName);
                item.setTaskId(taskId.toString());
                item.setOwnerId(ownerId);
                item.setShowTransferRecord(hasTransferRecords(userId));// 是否显示转办记录
                // These records get no comment id, time, message or attachments, so formatData
                // treats all of them as unfinished.
                coordinatorRecords.add(item);
            }
        }

        return coordinatorRecords;
    }

    /**
     * True when the helper returns any coordinate transfer record for the user; a null list and an
     * empty list both count as none.
     */
    private boolean hasTransferRecords(Long userId) {
        List<TaskHandleLogEntity> result = handleRecordsHelper.getUserCoordinateTransferRecord(userId);
        if (result == null || result.isEmpty()) {
            return false;
        }
        return true;
    }
}
