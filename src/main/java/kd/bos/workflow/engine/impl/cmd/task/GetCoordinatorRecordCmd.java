/*
 * Builds the coordination record list for one task. getCommentData turns coordination comments
 * into items and collects their attachment ids in taskIdMapAttechmentId, and getCurrentRecord adds
 * the task's current coordination participants. formatData then enriches every item with user
 * info, attachments and owner names. The attachment map is filled by getCommentData and read by
 * formatData, so execute must run them in that order on the same instance. Both queries call
 * hasTransferRecords, which shares one TaskHandleRecordsHelper built for the task.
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
import kd.bos.lang.Lang;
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
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.CoordinateRecordUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.SignatureUtils;

public class GetCoordinatorRecordCmd implements Command<List<IApprovalRecordItem>> {

    /**
     * Used only to log a failed lookup of invitation opinions.
     */
    private static Log logger = LogFactory.getLog(GetCoordinatorRecordCmd.class);
    private Long taskId;
    /**
     * Keyed by task id string concatenated with user id, then "_" and the comment id, e.g. task
     * 12, user 34 and comment 56 give "1234_56"; values are comma-joined attachment ids.
     */
    private Map<String,String> taskIdMapAttechmentId = new HashMap<>();
    /**
     * Created once per command for this task id and reused for every transfer-record check.
     */
    private TaskHandleRecordsHelper handleRecordsHelper;
    private static final String FMESSAGE = "fmessage";
    private static final String FASSIGNEE = "fassignee";
    private static final String FCOORDINVITEOPINION = "fcoordinviteopinion";
    private static final String USERNAME = "username";
    private static final String USERNAMEFORMAT = "usernameformat";
    private static final String FUSERNAMEFORMATTER = "fusernameformatter";

    public GetCoordinatorRecordCmd(Long taskId) {
        this.taskId = taskId;
        this.handleRecordsHelper = new TaskHandleRecordsHelper(taskId);
    }

    //当前语言查不到协办人时退回中文数据
    @Override
    public List<IApprovalRecordItem> execute(CommandContext cct) {
        // Comment records come first, in time order, followed by current participants.
        List<IApprovalRecordItem> coordinatorRecords = new ArrayList<>();
        List<IApprovalRecordItem> commentData = getCommentData();
        coordinatorRecords.addAll(commentData);
        // getCurrentRecord is queried first with this request language.
        String lang = RequestContext.get().getLang().toString();
        List<IApprovalRecordItem> currentRecord = getCurrentRecord(lang);
        String langZHCN = Lang.zh_CN.getLocale().toString();
        // Only the participant list falls back; comment records stay limited to the request
        // language.
        if (CollectionUtil.isEmpty(currentRecord) && !(lang.equals(langZHCN))) {
            currentRecord = getCurrentRecord(langZHCN);
        }
        coordinatorRecords.addAll(currentRecord);
        // Runs after both lists are merged, so comment and participant items get the same
        // enrichment.
        formatData(coordinatorRecords);
        return coordinatorRecords;
    }

    private void formatData(List<IApprovalRecordItem> coordinatorRecords) {

        // Compared with each item's user id below to decide whether to expose an open id.
        String currentUserId = RequestContext.get().getUserId();

        // Passed to WfUtils.getUserInfo for every item, so one map is shared across all records of
        // this call.
        Map<Long, Map<String, String>> userInfos = new HashMap<>();
        for(IApprovalRecordItem i : coordinatorRecords) {
            if(WfUtils.isNotEmpty(i.getTaskId()) && WfUtils.isNotEmpty(i.getUserId()) ){
            	// Same key format as in getCommentData; concatenation of task id and user id
            	// strings, then "_" and the comment id.
            	String attachmentIds = this.taskIdMapAttechmentId.get(i.getTaskId()+i.getUserId()+"_"+i.getCommentId());
            	// The stored value is the comma-joined id list, for example "11,12"; it becomes
            	// the item's state and is resolved into attachment infos.
            	if(WfUtils.isNotEmpty(attachmentIds)){
            		 i.setState(attachmentIds);
            		 List<ApprovalAttachmentInfo> attachments = CoordinateRecordUtil.getApprovalAttachments(attachmentIds);
            		 i.setAttachments(attachments);
            	}
            }
            Long userId = i.getUserId();
            Map<String, String> m = WfUtils.getUserInfo(userInfos, userId, i.getAssignee(), false);
            if (m != null) {
                i.setAvatar(m.get("imgsrc"));
                // The assignee is replaced with a space plus the true name, and that new value is
                // what the "|" check below reads.
                i.setAssignee(" " + m.get("ftruename"));
                if(!currentUserId.equals(userId.toString())){
                	i.setOpenId(m.get("fopenid"));
                }
                String assignee = i.getAssignee();
                // Participant items from getCurrentRecord never get a time, so they take this
                // branch, as does a comment row whose ftime was null.
                if(WfUtils.isEmpty(i.getTime())){
                	if (WfUtils.isNotEmpty(assignee) && assignee.contains("|")) {
                        i.setAssignee(String.format(ResManager.loadKDString("%1$s 正在协办", "GetCoordinatorRecordCmd_1", "bos-wf-engine", new Object[0]), assignee));
                    }
                	// Attachments are cleared for any item without a time, even if ids were found
                	// above.
                	i.setAttachments(null);
                }
            }
            // One wf_taskhandlelog query runs per item, matching coordination entries of this task
            // for the item's owner.
            Long ownerId = i.getOwnerId();
            QFilter filter = new QFilter("type", "=", "coordinate");
            QFilter filter2 = new QFilter("taskid", "=", taskId);
            QFilter filter1 = new QFilter("ownerid", "=", ownerId);
            QFilter[] filters = new QFilter[]{filter,filter2,filter1};
            DynamicObject hiparticipant = BusinessDataServiceHelper.loadSingle("wf_taskhandlelog", "ownerformat,owner", filters);
            ILocaleString nameFormat = new LocaleString();
            // The formatted owner name wins and the plain owner name is the fallback; the name
            // stays null when neither is non-empty.
            if(hiparticipant != null && WfUtils.isNotEmpty(hiparticipant.getLocaleString("ownerformat"))){
                nameFormat = hiparticipant.getLocaleString("ownerformat");
            }else if(hiparticipant != null && WfUtils.isNotEmpty(hiparticipant.getLocaleString("owner"))){
                nameFormat = hiparticipant.getLocaleString("owner");
            }
            String name = null;
            if(WfUtils.isNotEmpty(nameFormat)){
                name = nameFormat.toString();
            }
            i.setOwnerName(name);
        }
    }

    /**
     * Reads the task's coordination comments in the request language and creates one item per
     * visible comment, recording attachment ids per comment; a second load then fills in
     * invitation opinions.
     */
    private List<IApprovalRecordItem> getCommentData() {
        String masterTableAlias = "a";
        String multiLangTableAlias = "b";
        String entityNumber = "wf_hicomment";
        String messageSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FMESSAGE, FMESSAGE, "message");
        String resultNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fresultname", "fresultname", "resultname");
        String assigneeSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FASSIGNEE, FASSIGNEE, "assignee");
        String activityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "factivityname", "factivityname", "activityname");
        String subActivityNameSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, "fsubactivityname", "subactivityname", "subactivityname");
        String userNameFormatterSQL = WfMultiLangUtils.getGeneralLangSQL(entityNumber, masterTableAlias, multiLangTableAlias, FUSERNAMEFORMATTER, FUSERNAMEFORMATTER, USERNAMEFORMAT);
        List<IApprovalRecordItem> coordinatorRecords = new ArrayList<>();
        // Despite the left join, the WHERE condition on b.flocaleId drops comments that have no
        // localized row in that language. The attachment join yields one row per attachment, ORDER
        // BY ftime keeps items chronological, and owner id 1 is excluded.
        String sql = "select " + messageSQL + ",a.fid commentId,a.ftaskid,a.frichtextmessage,a.fsignature,a.ftype,a.fuserid," +
        		resultNameSQL + "," + userNameFormatterSQL + ",a.fdecisiontype,a.ftime,a.fgroupid," +
                assigneeSQL + ",a.factivityid," + activityNameSQL + ",a.fownerid,a.fispublic,c.furlid attachmentId," + subActivityNameSQL
                + " from t_wf_hicomment a left join t_wf_hicomment_l b on a.fid=b.fid left join t_wf_hiattachment c on c.fcontentId = a.fid where a.ftaskid=? and a.ftype='coordinate' and a.fownerid!=1 and b.flocaleId=? ORDER BY a.ftime ASC";
        Object[] params = {this.taskId,RequestContext.get().getLang().name()};
        Set<Long> commentIds = new HashSet<>();
        try (DataSet ds = DB.queryDataSet("GetCoordinatorRecord", WfUtils.WFS, sql, params)) {
            Long userId = null;
            String userName = null;
            Long ownerId = null;
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                ApprovalRecordItem item = new ApprovalRecordItem();
                Row r = iter.next();
                Boolean ispublic = r.getBoolean("fispublic");
                ownerId = r.getLong("fownerid");
                userId = r.getLong("fuserid");
                //是否允许展示
                boolean isContinue = CoordinateRecordUtil.isCanShowCoordinateRecored(taskId, userId, ispublic);
                if(!isContinue){
                	continue;
                }
                String userNameFormat = r.getString(FUSERNAMEFORMATTER);
                userName = ParticipantHelper.getUserName(r.getString(FASSIGNEE), userNameFormat);
                item.setTaskId(taskId.toString());
                Long attachmentId = r.getLong("attachmentId");
                // Rows without an attachment id create an item directly.
                if(WfUtils.isNotEmpty(attachmentId)){
                	String key = taskId+""+userId+"_"+r.getString("commentId");
                	String attachmentIdsStr = taskIdMapAttechmentId.get(key);
                	// A later row for the same comment only appends its attachment id and is
                	// skipped, so one item is kept per comment when attachments exist.
                	if(WfUtils.isNotEmpty(attachmentIdsStr)){
                		attachmentIdsStr = attachmentIdsStr+","+attachmentId;
                		taskIdMapAttechmentId.put(key, attachmentIdsStr);
                		continue;
                	}
                	taskIdMapAttechmentId.put(key, attachmentId.toString());
                	// The first attachment id also goes into the item's state; formatData replaces
                	// it with the full joined list.
                	item.setState(String.valueOf(attachmentId));
                }
                // The collected ids drive the single batch load of invitation opinions below.
                Long commentId = r.getLong("commentId");
                commentIds.add(commentId);
                item.setCommentId(r.getString("commentId"));
                final String richTextMessage = r.getString("frichtextmessage");
                // A non-empty rich-text message is preferred over the plain localized message.
                String message = WfUtils.isEmpty(richTextMessage) ? r.getString(FMESSAGE) : richTextMessage;
                item.setMessage(message);
                item.setUserId(userId);
                item.setUserStr(String.valueOf(userId));
                item.setAssignee(userName);
                item.setOwnerId(ownerId);
                // Without ftime the item keeps no time, and formatData treats it like a pending
                // participant.
                Date time = r.getDate("ftime");
                if (time != null) {
                    item.setTime(WfUtils.parseToUserZoneDateString(time));
                    item.setFormatTime(time.getTime());
                }

                // Triggers one transfer-record lookup per created item.
                item.setShowTransferRecord(hasTransferRecords(userId));
                String signature = r.getString(SignatureUtils.FSIGNATURE);
                if(WfUtils.isNotEmpty(signature)){
                    item.setSignature(signature);
                }
                coordinatorRecords.add(item);

            }
        }
        //查询协办邀请意见信息
        if(!commentIds.isEmpty()) {
            // A failure here is logged at info level and the items keep no invitation opinion; the
            // records themselves are still returned.
            try {
                DynamicObject[] commentDatas = BusinessDataServiceHelper.load("wf_hicomment",
                        "id, coordinviteopinion", new QFilter[]{new QFilter("id", "in", commentIds)});
                if(commentDatas != null && commentDatas.length > 0) {
                    for (IApprovalRecordItem coordinatorRecord : coordinatorRecords) {
                        String commentId = coordinatorRecord.getCommentId();
                        for (DynamicObject commentData : commentDatas) {
                            // Items are matched by id string in a nested loop, so the cost grows
                            // with the number of items times the number of loaded comments.
                            if (commentId.equals(commentData.getString("id"))) {
                                ILocaleString coordInviteOpinion = commentData.getLocaleString("coordinviteopinion");
                                // Only the default-language value of the opinion is used; the cast
                                // holds because every item in this list is created as an
                                // ApprovalRecordItem.
                                String cio = coordInviteOpinion.getDefaultItem();
                                ((ApprovalRecordItem) coordinatorRecord).setCoordInviteOpinion(cio);
                                break;
                            }
                        }
                    }
                }
            }catch(Exception e){
                logger.info(String.format("queryCoordinateRecord_hasError:[%s]", WfUtils.getExceptionStacktrace(e)));
            }
        }

        return coordinatorRecords;
    }

    /**
     * Lists the task's current coordination participants that have a localized row in the given
     * language, excluding owner id 1 and any the visibility check rejects. These items get user,
     * owner and transfer flag, but no time, comment id or message.
     */
    private List<IApprovalRecordItem> getCurrentRecord(String lang) {

        List<IApprovalRecordItem> coordinatorRecords = new ArrayList<>();
        String userNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", "fusername", USERNAME, USERNAME);
        String userNmaeFormatSQL = WfMultiLangUtils.getGeneralLangSQL("wf_participant", "c", "d", FUSERNAMEFORMATTER, USERNAMEFORMAT, "usernameformatter");
        String sql = "select c.fownerId ownerId,c.fuserid userId, c.fispublic ispublic, c.fdelegateid delegateId," + userNameSQL + ", " + userNmaeFormatSQL + " from t_wf_participant c left JOIN t_wf_participant_l d ON c.FID = d.FID  where c.ftype='coordinate' and c.ftaskid=? and c.fownerId!=1 and d.FLocaleID =?";
        Object[] params = {this.taskId, lang};
        try (DataSet ds = DB.queryDataSet("GetCoordinatorRecord", DBRoute.workflow, sql, params)) {
            Long userId = null;
            String userName = null;
            Long ownerId = null;
            for (Iterator<Row> iter = ds.iterator(); iter.hasNext(); ) {
                ApprovalRecordItem item = new ApprovalRecordItem();
                Row r = iter.next();
                Boolean ispublic = r.getBoolean("ispublic");
                userId = r.getLong("userId");
                String userNameFormat = r.getString(USERNAMEFORMAT);
                userName = ParticipantHelper.getUserName(r.getString(USERNAME),userNameFormat);
                ownerId = r.getLong("ownerId");
                Long delegateId = r.getLong("delegateId");
                //是否允许展示
                boolean isContinue = CoordinateRecordUtil.isCanShowCoordinateRecored(taskId, userId, ispublic, delegateId);
                if(!isContinue){
                	continue;
                }
                item.setUserId(userId);
                item.setUserStr(String.valueOf(userId));
                item.setAssignee(userName);
                item.setTaskId(taskId.toString());
                item.setOwnerId(ownerId);
                item.setShowTransferRecord(hasTransferRecords(userId));
                coordinatorRecords.add(item);
            }
            return coordinatorRecords;
        }
    }

    private boolean hasTransferRecords(Long userId){
        List<TaskHandleLogEntity> result = this.handleRecordsHelper.getUserCoordinateTransferRecord(userId);
        // A null result counts as no transfer records.
        return result!=null?!result.isEmpty():false;
    }


}
