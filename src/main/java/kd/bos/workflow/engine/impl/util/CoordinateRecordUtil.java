/*
 * Static helpers that read workflow tables (wf_task, wf_participant, wf_hiparticipant,
 * wf_hicomment, wf_taskhandlelog, wf_hiattachment) to decide whether a task has coordinate
 * records, who took part in it, and whether a given user may see those records, and that build
 * download and preview links for approval attachments. Each method builds QFilter conditions from
 * the shared field-name constants and calls QueryServiceHelper or BusinessDataServiceHelper. No
 * state is kept between calls beyond the constant tables and the logger. Many checks look at live
 * participant rows first and fall back to history comment rows. Methods that read the current user
 * need RequestContext.get() to be set for the calling thread.
 */
package kd.bos.workflow.engine.impl.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class CoordinateRecordUtil {

	/**
	 * File extensions that ablePreView matches case-insensitively and without a leading dot; the
	 * list holds the image types plus pdf, office and txt formats.
	 */
	private static final String[] PREVIEW_EXT = { "jpg", "jpeg", "gif", "bmp", "png", "dib", "rle", "emf",
            "jpe", "pcx", "dcx", "pic", "tga", "tif", "wmf", "jfif", "pdf", "pptx", "ppt", "doc", "docx","xls", "xlsx", "txt" };
    /**
     * Extensions that isImage treats as images; matched case-insensitively, so "PNG" matches but
     * ".png" does not.
     */
    private static final String[] imgtype = new String[]{"jpg", "jpeg", "gif", "bmp", "png", "dib", "rle", "emf",
            "jpe", "jfif", "pcx", "dcx", "pic", "tga", "tif", "wmf"};

	private static Log log = LogFactory.getLog(CoordinateRecordUtil.class);

	/**
	 * Entity names of the live task, history comment, live and history participant, and task
	 * handle log tables queried below.
	 */
	private static final String WF_TASK = "wf_task";
	
	private static final String WF_HICOMMENT = "wf_hicomment";
	
	private static final String WF_PARTICIPANT = "wf_participant";

    private static final String WF_HIPARTICIPANT = "wf_hiparticipant";
	
	private static final String WF_TASKHANDLELOG = "wf_taskhandlelog";

	/**
	 * Values stored in the type field of participant and comment rows, used to tell comments,
	 * coordinate rows and transfers apart.
	 */
	private static final String COMMENT = "comment";

	private static final String TASKID = "taskid";
	
	private static final String COORDINATE = "coordinate";
	
	private static final String USERID = "userid";
	
	private static final String OWNERID = "ownerid";
	
	private static final String PARENTTASKID = "parenttaskid";
	
	/**
	 * A comma-separated selection list passed to load, not a single field name.
	 */
	private static final String USERIDTYPE = "userid,type";
	
	private static final String TRANSFER = "transfer";
	
	private static final String TYPE = "type";

	/**
	 *
	 * 获取会签附件列表
	 *
	 * @param attachmentIdStr 格式：1,2,3
	 */
	public static List<ApprovalAttachmentInfo> getApprovalAttachments(String attachmentIdStr) {
		// Null or blank input yields an empty mutable list rather than null.
		if (StringUtils.isBlank(attachmentIdStr)) {
			return new ArrayList<>();
		}
		// Each comma-separated part must parse as a long: "1,2,3" becomes [1, 2, 3], while an
		// empty middle part ("1,,2") or a space (" 2") makes Long.valueOf throw
		// NumberFormatException. A trailing comma is harmless because split drops trailing empty
		// strings.
		String[] attachmentIds = attachmentIdStr.split(",");
		List<Long> ids = new ArrayList<>(attachmentIds.length);
		for (String attachmentId : attachmentIds) {
			ids.add(Long.valueOf(attachmentId));
		}
		return getApprovalAttachments(ids);
	}

	/**
	 * 获取会签附件列表
	 */
	public static List<ApprovalAttachmentInfo> getApprovalAttachments(List<Long> ids){
		// Returning early avoids building an IN filter on an empty list and skips the session
		// lookup.
		if(ids==null || ids.isEmpty()){
			return new ArrayList<>();
		}
		QFilter qFilter = new QFilter("id", QCP.in, ids);
		//查询附件
		DynamicObject[] attachmentObjects = BusinessDataServiceHelper.load("bd_attachment", "name,size,url,type", new QFilter[]{qFilter});
		if(attachmentObjects.length == 0){
			return new ArrayList<>();
		}
		//附件参数
		String kd_cs_ticket = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
		//组装会签记录的附件信息
		List<ApprovalAttachmentInfo> attachements = new ArrayList<>(attachmentObjects.length);
		for(DynamicObject attachmentObject : attachmentObjects){
			//会签记录的附件信息
			ApprovalAttachmentInfo approvalAttachmentInfo = new ApprovalAttachmentInfo();
			// 文件名称
			ILocaleString name = attachmentObject.getLocaleString("name");
			// Takes the value for the current language. If that is empty, the loop takes the first
			// non-empty value in the locale map's iteration order. localeName stays empty when
			// every value is empty.
			String localeName = name.getLocaleValue();
			//获取当前语言的文件名称，为空则取第一个不为空的文件名称
			if(WfUtils.isEmpty(localeName)){
				Iterator iterator = name.entrySet().iterator();

				while(iterator.hasNext()) {
					Map.Entry<String, String> entry = (Map.Entry)iterator.next();
					if (WfUtils.isNotEmpty(entry.getValue())) {
						localeName = entry.getValue();
						break;
					}
				}
			}
			approvalAttachmentInfo.setFileName(localeName);
			// Size is read as an int, so the file info holds the stored size as an int.
			approvalAttachmentInfo.setFileSize(attachmentObject.getInt("size"));

			//组装附件下载地址
			String url = attachmentObject.getString("url");
			try {
				// The version suffix is stripped before URL-encoding. If this fails, the error is
				// logged and the url keeps its previous value. A null url throws inside the try
				// and is handled the same way.
				url = URLEncoder.encode(removeUrlVersion(url), StandardCharsets.UTF_8.name());
			} catch (Exception e) {
				log.error(String.format("附件地址解析出错：%s", url));
			}
			// The encoded path becomes a full attachment URL and is wrapped by encryptSession. The
			// ticket is then added as an extra query parameter.
			String downloadUrl = EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(url));
			if(WfUtils.isNotEmpty(downloadUrl) && WfUtils.isNotEmpty(kd_cs_ticket)){
				downloadUrl += "&kd_cs_ticket=" + kd_cs_ticket;
			}
			approvalAttachmentInfo.setDownloadUrl(downloadUrl);
			String type = attachmentObject.getString("type");
			// The preview link is derived from the finished download link, ticket included, so
			// both carry the same parameters. It stays null when previewing is off or the type is
			// not supported.
			String previewUrl = (String) getPreviewUrl(downloadUrl, type);
			approvalAttachmentInfo.setPreviewUrl(previewUrl);

			//主键id
			approvalAttachmentInfo.setId(attachmentObject.getString("id"));
			//添加到list
			attachements.add(approvalAttachmentInfo);
		}
		return attachements;
	}

	/**
	 * url移除版本号
	 * @param versionUrl
	 */
	public static String removeUrlVersion(String versionUrl)
	{
		// Removes every occurrence of the literal "?v=1", so "/a/b.pdf?v=1" becomes "/a/b.pdf". A
		// null argument throws NullPointerException.
		return versionUrl.replace("?v=1", "");
	}

	/**
	 * task是否是当前节点
	 */
	public static Boolean isCurrentNode(Long taskId) {
		// A live wf_task row with this id means the task itself is still pending.
		boolean exists = QueryServiceHelper.exists(WF_TASK, taskId);
		if(exists){
			return Boolean.TRUE;
		}
		// Otherwise the method looks for a comment-type history record of the task and uses its
		// groupid. The task counts as current when that group id is still a live wf_task row.
		QFilter q1 = new QFilter(TYPE, QCP.equals, COMMENT);
		QFilter q2 = new QFilter(TASKID, QCP.equals, taskId);
		DynamicObject[] hicomments = BusinessDataServiceHelper.load(WF_HICOMMENT, "id,groupid", new QFilter[]{q2, q1});
		if(hicomments.length == 0){
			return Boolean.FALSE;
		}
		// Only the first matching comment's groupid is used. Zero means no group, so the answer is
		// false without a second query.
		long groupId = hicomments[0].getLong("groupid");
		if(groupId==0L){
			return Boolean.FALSE;
		}
		exists = QueryServiceHelper.exists(WF_TASK, groupId);
		return exists;

	}

	/**
	 * True when the current user has a coordinate participant row on any of the given tasks.
	 * Unlike the checks below, rows with ownerid 1 are not filtered out here.
	 */
	public static boolean getIsContainCoordinateRecored(List<Long> taskIds) {
		QFilter q1 = new QFilter(TYPE, QCP.equals, COORDINATE);
		QFilter q2 = new QFilter(TASKID, QCP.in, taskIds);
		QFilter q3 = new QFilter(USERID, QCP.equals, Long.valueOf(RequestContext.get().getUserId()));
		return QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[]{q1, q2, q3});
	}

	/**
	 * 协办干系人存在
	 */
	public static Boolean isCoordinateRecored(Long taskId) {
		// 先判断当前节点是否有协办干系人
		QFilter q1 = new QFilter(TYPE, QCP.equals, COORDINATE);
		QFilter q2 = new QFilter(TASKID, QCP.equals, taskId);
		// Rows whose ownerid is 1 are what isAutoCoordinateRecord treats as automatic coordinate
		// records, so both lookups here exclude them.
		QFilter q5 = new QFilter(OWNERID, QCP.not_equals, 1);
		// Live participant rows are checked first. History comments are queried only when none
		// match.
		Boolean isCoordinate = QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[]{q2, q5, q1});
		if(isCoordinate) {
			return isCoordinate;
		}
		// 再判断历史节点是否有协办意见
		QFilter q3 = new QFilter(TYPE, QCP.equals, COORDINATE);
		QFilter q4 = new QFilter(TASKID, QCP.equals, taskId);
		QFilter q6 = new QFilter(OWNERID, QCP.not_equals, 1);
		isCoordinate = QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[]{q4, q3, q6});
		return isCoordinate;
	}
	
	/**
	 * 判断传入taskId是否有userId协办记录
	 */
	public static boolean isCoordinateRecord(Long taskId, Long userId) {
	    // The same four filters are applied to wf_participant and then to wf_hicomment. The
	    // history query runs only when no live row matches.
	    QFilter filter1 = new QFilter(TASKID, QCP.equals, taskId);
        QFilter filter2 = new QFilter(TYPE, QCP.equals, COORDINATE);
		QFilter filter3 = new QFilter(USERID, QCP.equals, userId);
		QFilter filter4 = new QFilter(OWNERID, QCP.not_equals, Long.valueOf(1L));
		boolean exists = QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[] {filter1, filter2, filter3, filter4});
		if (exists) {
			return true;
		}
		exists = QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[] {filter1, filter2, filter3, filter4});
		return exists;
	}
	
	/**
	 *	判断传入taskId是否有userId自动协办记录
	 */
    public static boolean isAutoCoordinateRecord(Long taskId, Long userId) {
        // Same as isCoordinateRecord except ownerid must equal 1, so only automatically added
        // coordinate rows for this user are found.
        QFilter filter1 = new QFilter(TASKID, QCP.equals, taskId);
        QFilter filter2 = new QFilter(TYPE, QCP.equals, COORDINATE);
        QFilter filter3 = new QFilter(USERID, QCP.equals, userId);
        QFilter filter4 = new QFilter(OWNERID, QCP.equals, Long.valueOf(1L));
        boolean exists = QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[]{filter1, filter2, filter3, filter4});
        if (exists) {
            return true;
        }
        exists = QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[]{filter1, filter2, filter3, filter4});
        return exists;
    }
    
    /**
     * 	获取文件预览地址
     */
    public static Object getPreviewUrl(String downloadUrl, String type) {
        String previewUrl = null;
        // Previewing is enabled only when the JVM system property fileserver.attachment.preview is
        // exactly "true". Any other value, or a missing property, leaves previewUrl null. The
        // property is read and logged on every call.
        String isPreVuewProp = System.getProperty("fileserver.attachment.preview");
        log.info("fileserver.attachment.preview:" + isPreVuewProp);
        Boolean isPreVuew = Boolean.FALSE;
        if("true".equals(isPreVuewProp)) {
            isPreVuew = Boolean.TRUE;
        }
        if(ablePreView(type) && isPreVuew) {
            // Every "download.do" in the link is replaced by "preview.do". downloadUrl must be
            // non-null when previewing is enabled and the type is supported.
            previewUrl = downloadUrl.replace("download.do", "preview.do");
        }
        return previewUrl;
    }

    /**
     * 是否可以预览
     */
    public static Boolean ablePreView(final String type) {
        // Linear case-insensitive scan of PREVIEW_EXT. A null type never matches, so the result is
        // false.
        for (int i = 0; i < PREVIEW_EXT.length; i++) {
            if (PREVIEW_EXT[i].equalsIgnoreCase(type)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
    
    /**
     * 	判断文件是否图片
     */
    public static Boolean isImage(final String type) {
    	// Same scan over imgtype. For example, "JPG" returns true and "pdf" returns false.
    	for (int i = 0; i < imgtype.length; i++) {
            if (imgtype[i].equalsIgnoreCase(type)) {
            	return Boolean.TRUE;
            }
        }
    	return Boolean.FALSE;
    }

	/**
	 * 判断taskids中是否存在协办意见
	 */
	public static boolean isContainCoordinateRecord(List<Long> taskIds) {
		// Reads the history participant table rather than the live one. It looks for the current
		// user's coordinate rows across the given tasks, excluding rows whose ownerid is
		// WfConstanst.ADMIN.
		QFilter q1 = new QFilter(TYPE, QCP.equals, COORDINATE);
		QFilter q2 = new QFilter(TASKID, QCP.in, taskIds);
		QFilter q3 = new QFilter(USERID, QCP.equals, Long.valueOf(RequestContext.get().getUserId()));
		QFilter q4 = new QFilter(OWNERID, QCP.not_equals, WfConstanst.ADMIN);
		return QueryServiceHelper.exists(WF_HIPARTICIPANT, new QFilter[] { q1, q2, q3, q4 });
	}

	/**
	 * 是否有其他任务的协办意见
	 *
	 * @param taskId
	 */
	public static boolean getIsExistUndoCoordinateRecord(String taskId) {
		// Takes a string id that must parse as a long. It does not filter by user, so any
		// coordinate row on the task not owned by WfConstanst.ADMIN counts.
		QFilter q1 = new QFilter(TYPE, QCP.equals, COORDINATE);
		QFilter q2 = new QFilter(TASKID, QCP.equals, Long.valueOf(taskId));
		QFilter q3 = new QFilter(OWNERID, QCP.not_equals, WfConstanst.ADMIN);
		return QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[] { q1, q2, q3 });
	}

	/**
	 * 是否有非自动加签的协办记录
	 *
	 * @param taskIds 任务id列表
	 */
	public static boolean getIsExistUndoCoordinateRecord(List<Long> taskIds) {
		// List form of the check above. The task ids are matched with IN.
		QFilter q1 = new QFilter(TYPE, QCP.equals, COORDINATE);
		QFilter q2 = new QFilter(TASKID, QCP.in, taskIds);
		QFilter q3 = new QFilter(OWNERID, QCP.not_equals, WfConstanst.ADMIN);
		return QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[] { q1, q2, q3 });
	}

	/**
	 * 查询队列是否存在本人协办加签记录
	 */
	public static boolean coordinateRecoredIsExist(Long taskId) {
		// Restricted to the current user but with no ownerid filter, so automatically added
		// coordinate rows also count.
		QFilter q1 = new QFilter(TYPE, QCP.equals, COORDINATE);
		QFilter q2 = new QFilter(TASKID, QCP.equals, taskId);
		QFilter q3 = new QFilter(USERID, QCP.equals, Long.valueOf(RequestContext.get().getUserId()));
		return QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[] { q1, q2, q3 });
	}
	
	/**
	 * 获取当前节点审批人，协办人，评论人
	 * @param taskId 
	 * @return userid-type(多值) map
	 */
	public static Map<Long,String> getParticipantsByTaskId(Long taskId){
		// Maps user id to a role string. Each user holds one entry, so later puts overwrite
		// earlier ones.
		Map<Long,String> userInfos = new HashMap<>();
		List<Long> taskIds=null;
		
		// Reads parenttaskid and category for the task. A top-level task has parenttaskid 0.
		DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(taskId, WF_TASK, "parenttaskid, category");
		Long parentTaskId = taskObject.getLong(PARENTTASKID);
		String category = taskObject.getString("category");
        // For tasks of this category the whole group is gathered: every live task whose parent is
        // the group id, plus the parent itself. For example, task 11 with parent 10 and live
        // siblings 11 and 12 gives [11, 12, 10].
        if(BpmnModelUtil.instanceofYunzhijiaTask(category)){
    		// 如果是云之家任务，查任务组
    		if(parentTaskId==0L) {
    			// A zero parent means this task is itself the group head, so its children are
    			// looked up.
    			parentTaskId = taskId;
    		}
    		QFilter q = new QFilter(PARENTTASKID,QCP.equals,parentTaskId);
    		DynamicObject[] tasks = BusinessDataServiceHelper.load(WF_TASK,"id",new QFilter[]{q});
    		taskIds = new ArrayList<>(tasks.length+1);
    		for(DynamicObject task:tasks){
    			taskIds.add(task.getLong("id"));
    		}
    		taskIds.add(parentTaskId);
    	}
    	else{
    		taskIds = new ArrayList<>(1);
    		taskIds.add(taskId);
    	}
    	
		
		QFilter q = new QFilter(TASKID,QCP.in,taskIds);
		// If one user has several participant rows, the type from the last loaded row is the one
		// kept.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(WF_PARTICIPANT,USERIDTYPE,new QFilter[]{q});
		
		if(dynamicObjects.length>0){
				for(DynamicObject dynamicObject : dynamicObjects){
					userInfos.put(dynamicObject.getLong(USERID), dynamicObject.getString(TYPE));
				}
		}
		
		
		// The filter q on the same task ids is reused. Comment authors are written as
		// "participant", overwriting any type stored for them above.
		QFilter qFilter = new QFilter(TYPE,QCP.equals,COMMENT);
		dynamicObjects = BusinessDataServiceHelper.load(WF_HICOMMENT,USERIDTYPE,new QFilter[]{q,qFilter});
		
		if(dynamicObjects.length>0){
				for(DynamicObject dynamicObject : dynamicObjects){
					userInfos.put(dynamicObject.getLong(USERID), "participant");
				}
		}
		return userInfos;
	}
	
/**
	 * 获取某件事号下，当前节点和历史节点的审批人，协办人，评论人
	 * @param taskId （根据任务id获取当前节点的审批人，协办人，评论人，以及所有历史记录的审批人，协办人，评论人）
	 * @return userid列表
	 */
	public static List<Long> getParticipantsByParentTaskId(Long taskId){
		List<Long> userIds = new ArrayList<>();
		
		/** 条件查询所有相同的任务组 */
		QFilter q = new QFilter(PARENTTASKID, QCP.equals, taskId);
		QFilter q1 = new QFilter("id", QCP.equals, taskId);
		DynamicObject[] tasks = BusinessDataServiceHelper.load(WF_TASK, "id", new QFilter[] { q.or(q1) });
		List<Long> taskIds = new ArrayList<>(tasks.length);
		for (DynamicObject task : tasks) {
			taskIds.add(task.getLong("id"));
		}
		QFilter q2 = new QFilter(TASKID, QCP.in, taskIds);
		// Only approver rows (type "participant") are collected here, not coordinators.
		QFilter q3 = new QFilter(TYPE, QCP.equals, "participant");
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(WF_PARTICIPANT, USERIDTYPE, new QFilter[] { q2, q3 });
		
		if(dynamicObjects.length>0){
			for(DynamicObject dynamicObject : dynamicObjects){
				long userId = dynamicObject.getLong(USERID);
				// The contains check keeps the list free of duplicates in first-seen order.
				// Participants come first, then comment authors not already present.
				if(!userIds.contains(userId)) {
					userIds.add(userId);
				}
			}
		}
		
		QFilter qFilter = new QFilter(TYPE,QCP.equals,COMMENT);
		dynamicObjects = BusinessDataServiceHelper.load(WF_HICOMMENT,USERIDTYPE,new QFilter[]{q2,qFilter});
		if(dynamicObjects.length>0){
			for(DynamicObject dynamicObject : dynamicObjects){
				long userId = dynamicObject.getLong(USERID);
				if(!userIds.contains(userId)) {
					userIds.add(userId);
				}
			}
		}
		
		return userIds;
	}
	
	/**
	 * 获取协办人信息
	 */
	public static String getCoordinateMsg(String taskId, String userId, String type) {
		// taskId and userId arrive as strings and must parse as longs.
		QFilter q1 = new QFilter(TASKID,QCP.equals,Long.valueOf(taskId));
		QFilter q2 = new QFilter(USERID,QCP.equals,Long.valueOf(userId));
		QFilter q3 = new QFilter(TYPE,QCP.equals,type);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(WF_HICOMMENT,"message",new QFilter[]{q1,q3,q2});
		// Returns the locale value of the first matching record only, or null when none match.
		if(dynamicObjects!=null && dynamicObjects.length>0) {
			return dynamicObjects[0].getLocaleString("message").getLocaleValue(); 
		}
		return null;
		
	}
	
	/**
	 * 获取协办附件
	 */
	public static Object[] getCoordinateAttachments(String taskId, String userId) {
		QFilter q1 = new QFilter(TASKID,QCP.equals,Long.valueOf(taskId));
		QFilter q2 = new QFilter(USERID,QCP.equals,Long.valueOf(userId));
		// Returns the raw urlid values of the user's history attachments on the task, in load
		// order. When there are none, an empty array is returned, never null.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("wf_hiattachment","urlid",new QFilter[]{q1,q2});
		if(dynamicObjects!=null && dynamicObjects.length>0) {
			Object[] attIds = new Object[dynamicObjects.length];
			for(int j = 0; j < dynamicObjects.length; j++) {
				attIds[j] = dynamicObjects[j].get("urlid");
			}
			return attIds; 
		}
		return new Object[0];
		
	}
	
	/**
	 * Same lookup, but returns the loaded objects with urlid and name.
	 */
	public static DynamicObject[] getCoordinateAttachmentDynamicObjects(String taskId, String userId) {
		QFilter q1 = new QFilter(TASKID,QCP.equals,Long.valueOf(taskId));
		QFilter q2 = new QFilter(USERID,QCP.equals,Long.valueOf(userId));
		return BusinessDataServiceHelper.load("wf_hiattachment","urlid,name",new QFilter[]{q1,q2});
	}
	
	/**
	 * Overload taking a string user id. It looks only at wf_hicomment and decides by the type of
	 * the first loaded record, so it returns true only when that first record is a coordinate one.
	 */
	public static Boolean isCoordinateRecord(Long taskId,String userId) {
		Boolean isCoordinate = Boolean.FALSE;
		QFilter q1 = new QFilter(TASKID,QCP.equals,taskId);
		QFilter q2 = new QFilter(USERID,QCP.equals,Long.valueOf(userId));
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(WF_HICOMMENT,TYPE,new QFilter[]{q1,q2});
		if(dynamicObjects!=null && dynamicObjects.length>0 
				&& COORDINATE.equals(dynamicObjects[0].getString(TYPE))) {
			isCoordinate = Boolean.TRUE;
		}
		return isCoordinate;
	}

    /**
     * Checks run in a fixed order. A task with no non-automatic coordinate record hides the tab
     * from everyone. After that, an active admin sees it, then anyone tied to the task, and
     * finally anyone when isExistPublicCoordianteRecord finds a record.
     */
    public static boolean isShowCoordinate(Long taskId, Long userId) {
	    // task有协办记录才显示Tab
	    boolean coordinateRecored = isCoordinateRecored(taskId);
	    if (!coordinateRecored) {
	    	return false;
		}
	    // 判断userId是否流程管理员、审批人、协办人、评论人、转办人
	    if (isWfAdmin(userId)) {
	    	return true;
		}
		boolean isParticipantOrCoordinateOrTranfer = isParticipantOrCoordinateOrTranfer(taskId, userId);
		if (isParticipantOrCoordinateOrTranfer) {
			return true;
		}
		// 存在其他人的公开协办记录
		return isExistPublicCoordianteRecord(taskId);
    }

	/**
	 * 当前任务是否有userId是否:审批人、协办人、评论人、转办人
	 */
	private static boolean isParticipantOrCoordinateOrTranfer(Long taskId, Long userId) {
		boolean exists = false;
		// 是否协办人
		QFilter q1 = new QFilter(TASKID, QCP.equals, taskId);
		QFilter q4 = new QFilter(TYPE, QCP.equals, COORDINATE);
		// 过滤掉自动协办
		QFilter q5 = new QFilter(OWNERID, QCP.not_equals, Integer.valueOf(1));
		// Loads non-automatic coordinate rows and matches the user as either the coordinator
		// (userid) or the owner, so the person who added the coordinator also qualifies.
		DynamicObjectCollection coordinateParticipants = QueryServiceHelper.query(WF_PARTICIPANT, "userid,ownerid", new QFilter[]{q1, q5, q4});
		for (DynamicObject coordinateParticipant : coordinateParticipants) {
			if (userId.equals(coordinateParticipant.getLong(USERID)) || userId.equals(coordinateParticipant.getLong(OWNERID))) {
				exists = true;
				break;
			}
		}
		if (exists) {
			return true;
		}
		// 是否评论人、协办人
		QFilter q2 = new QFilter(TYPE, QCP.equals, COMMENT);
		// The user may appear in history as author (userid) or as owner. Comment and coordinate
		// rows both count, and automatically added ones are still excluded.
		QFilter q6 = new QFilter(USERID, QCP.equals, userId).or(new QFilter(OWNERID, QCP.equals, userId));
		exists = QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[]{q1, q2.or(q4), q5, q6});
		if (exists) {
			return true;
		}
		// 是否是转办人
		q2 = new QFilter(TYPE, QCP.equals, TRANSFER);
		QFilter q8 = new QFilter(OWNERID, QCP.equals, userId);
		return QueryServiceHelper.exists(WF_TASKHANDLELOG, new QFilter[]{q1, q8, q2});
	}

	/**
	 * 是否是流程管理员
	 */
	private static boolean isWfAdmin(Long userId) {
		// Only administrators whose status equals the character '1' are considered. loadFromCache
		// returns them in a map keyed by primary key.
		QFilter q2 = new QFilter("status", QCP.equals, '1');
		Map<Object, DynamicObject> admins = BusinessDataServiceHelper.loadFromCache("wf_administrator", "userid", new QFilter[]{q2});
		if (admins == null || admins.isEmpty()) {
			return false;
		}
		for (DynamicObject admin : admins.values()) {
			// The userid reference field is compared through its userid_id key value.
			if (userId.equals(admin.getLong("userid_id"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否有公开的协办记录
	 */
	private static boolean isExistPublicCoordianteRecord(Long taskId) {
		QFilter q1 = new QFilter(TASKID, QCP.equals, taskId);
		QFilter q2 = new QFilter("ispublic", QCP.equals, false);
		QFilter q3 = new QFilter(TYPE, QCP.equals, COORDINATE);
		// 先看评论是否存在
		boolean isExist = QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[]{q1, q3, q2});
		if (isExist) {
			return isExist;
		}
		// 再看协办是否存在
		QFilter q4 = new QFilter(OWNERID, QCP.not_equals, Integer.valueOf(1));
		return QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[]{q1, q4, q3, q2});
	}

	/**
	 * Generic check against live participant rows for any type string. userId must parse as a
	 * long.
	 */
	public static boolean isParticipant(Long taskId, String userId, String type) {
		QFilter q1 = new QFilter(TYPE,QCP.equals,type);
		QFilter q2 = new QFilter(TASKID,QCP.equals,taskId);
		QFilter q3 = new QFilter(USERID,QCP.equals,Long.valueOf(userId));
		return QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[]{q2,q3,q1});
	}

	/**
	 * Same check against the history participant table.
	 */
	public static boolean isHiparticipant(Long taskId, String userId, String type) {
		QFilter q1 = new QFilter(TYPE, QCP.equals, type);
		QFilter q2 = new QFilter(TASKID, QCP.equals, taskId);
		QFilter q3 = new QFilter(USERID, QCP.equals, Long.valueOf(userId));
		return QueryServiceHelper.exists(WF_HIPARTICIPANT, new QFilter[] { q2, q3, q1 });
	}

	public static boolean isCanShowCoordinateRecored(Long taskId, Long userId, Boolean ispublic) {
		// Passes delegate id 0, so the approver lookup then matches only rows whose delegateid is
		// 0.
		return isCanShowCoordinateRecored(taskId, userId, ispublic,0L);
	}

	/**
	 * 判断当前页面是否可以看到协办记录上面的签名
	 */
	public static boolean isCanShowCoordinateRecored(Long taskId, Long userId, Boolean ispublic, Long delegateId) {
		// 获取当前登录人
		Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
		// The check applies only when the record is public, the viewer is not an active admin, and
		// the record belongs to someone else. In every other case the signature is shown. ispublic
		// is unboxed, so a null value throws NullPointerException.
		if (ispublic && !isWfAdmin(currentUserId) && userId.longValue() != currentUserId.longValue()) {
			return isParticipantOrTranfer(taskId, currentUserId, delegateId);
		}
		
		return true;
		
	}


	/**
	 * 是否是审批人或转交人
	 *
	 * @param taskId
	 * @param userId
	 */
	private static boolean isParticipantOrTranfer(Long taskId, Long userId,Long delegateId) {
		// 判断是否是审批人
		QFilter q1 = new QFilter(TASKID, QCP.equals, taskId);
		QFilter q2 = new QFilter(TYPE, QCP.equals, "participant");
		QFilter q5 = new QFilter(OWNERID, QCP.not_equals, Integer.valueOf(1));
		QFilter q6 = new QFilter(USERID, QCP.equals, userId);
		QFilter q7 = new QFilter("delegateid", QCP.equals, delegateId);
		// Approver rows must match the delegate id exactly, and automatically added rows are
		// excluded.
		boolean exists = QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[]{q1, q5, q6, q2, q7});
		if (exists) {
			return exists;
		}
		// 是否是评论人或协办人
		q2 = new QFilter(TYPE, QCP.equals, COMMENT);
		exists = QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[]{q1, q2, q5, q6});
		if (exists) {
			return exists;
		}
		// 是否是转办人
		q2 = new QFilter(TYPE, QCP.equals, TRANSFER);
		QFilter q8 = new QFilter(OWNERID, QCP.equals, userId);
		// A transfer entry in the handle log owned by this user also grants visibility.
		exists = QueryServiceHelper.exists(WF_TASKHANDLELOG, new QFilter[]{q1, q8, q2});
		return exists;
	}

	public static boolean isCanShowAutoCoordinateRecored(String groupId) {
		// 判断当前任务是否存在主动协办记录 或者 当前待审任务是由系统自动协办产生记录
		QFilter q1 = new QFilter(TYPE, QCP.equals, COORDINATE);
		// groupId must parse as a long for the task filters, but it is passed as the raw string to
		// the groupid filter further down.
		QFilter q2 = new QFilter(OWNERID, QCP.equals, WfConstanst.ADMIN);
		QFilter q3 = new QFilter(TASKID, QCP.equals, Long.valueOf(groupId));
		// Up to three lookups, each run only if the previous one found nothing: coordinate rows
		// owned by WfConstanst.ADMIN on the group task itself, then on its child tasks via
		// parenttaskid, then such coordinate comments in history by groupid.
		boolean isCanShowAutoCoordinate = QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[] { q3, q2, q1 });
		if (!isCanShowAutoCoordinate) {
			QFilter q4 = new QFilter(PARENTTASKID, QCP.equals, Long.valueOf(groupId));
			isCanShowAutoCoordinate = QueryServiceHelper.exists(WF_PARTICIPANT, new QFilter[] { q4, q2, q1 });
		}
		if (!isCanShowAutoCoordinate) {
			QFilter q5 = new QFilter("groupid", QCP.equals, groupId);
			isCanShowAutoCoordinate = QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[] { q2, q1, q5 });
		}
		return isCanShowAutoCoordinate;
	}

	/**
	 * 是否被转办过
	 * 
	 * @param historicTaskId
	 * @param userId
	 */
	public static Boolean isTransfered(Long historicTaskId, String userId) {
		// True when the handle log has a transfer entry on this task whose owner is the given
		// user. userId must parse as a long.
		QFilter q1 = new QFilter(OWNERID,QCP.equals,Long.valueOf(userId));
		QFilter q2 = new QFilter(TASKID,QCP.equals,historicTaskId);
		QFilter q3 = new QFilter(TYPE, QCP.equals, TRANSFER);
		return QueryServiceHelper.exists(WF_TASKHANDLELOG, new QFilter[]{q2, q1, q3});
		
	}
	
	/**
	 * 是否有评论、或者当前用户有协办意见
	 */
	public static Boolean hasComment(Long taskId, String userId, String type){
		QFilter q1 = new QFilter(USERID,QCP.equals,Long.valueOf(userId));
		QFilter q2 = new QFilter(TASKID, QCP.equals, taskId);
		QFilter q3 = new QFilter(TYPE, QCP.equals, type);
		// Any comment type can be checked, for example comment or coordinate, for this user on
		// this task.
		return QueryServiceHelper.exists(WF_HICOMMENT, new QFilter[]{q2, q3, q1});
		
	}
	
	public static Boolean isParticipant(Long taskId, String userId, String[] types, String entityName) {
		// 条件对象userid、type
		Boolean isParticipant = Boolean.FALSE;
		// When WfUtils.isNotEmpty rejects taskId, no query runs and the result is false.
		// entityName may be any entity with taskid, userid and type fields, and types is matched
		// with IN.
		if(WfUtils.isNotEmpty(taskId)) {
			QFilter q1 = new QFilter(TYPE,QCP.in,types);
			QFilter q2 = new QFilter(TASKID,QCP.equals,taskId);
			QFilter q3 = new QFilter(USERID,QCP.equals,Long.valueOf(userId));
			isParticipant = QueryServiceHelper.exists(entityName, new QFilter[]{q2,q3,q1});
		}
		return isParticipant;
	}
	

	public static Boolean isDisplaySetting (Long taskId) {
		// 默认审批人
		Boolean isDisplaySetting = Boolean.FALSE;
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		String fields = "processDefinitionId,taskDefinitionKey,processInstanceId";
		// Loads only the three fields needed to locate the user-task definition in the process
		// model.
		HistoricTaskInstanceEntity hitaskEntity = (HistoricTaskInstanceEntity)service.getRepositoryService().findEntityById(taskId, "wf_hitaskinst", fields);
		if(hitaskEntity != null) {
			// Any failure on the way, such as a missing model, an element that is not a UserTask,
			// or a null participant model, is swallowed and the default false is returned.
			try {
				Long processInstanceId = hitaskEntity.getProcessInstanceId();
				String taskDefinitionKey = hitaskEntity.getTaskDefinitionKey();
				Long processDefinitionId = hitaskEntity.getProcessDefinitionId();
				RepositoryService repositoryService = service.getRepositoryService();
				BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId, processInstanceId);
				kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
				UserTask userTask = (UserTask)process.getFlowElement(taskDefinitionKey);
				
				// 获取审批人节点的显示设置信息
				ParticipatantModel participantModel = userTask.getParticipant();
				// 获取指定人员可见
				isDisplaySetting = participantModel.isDisplaySetting();
			}catch(Exception e) {
				//ignore exception
			}
		}
		return isDisplaySetting;
	}
	
	/**
	 * 获取协办记录
	 *
	 * @param taskId 任务id，多个任务id以“,”分隔
	 * @param containAutoCoordinate 是否包含自动协办
	 * @return 协办记录
	 */
	public static List<IApprovalRecordItem> getCoordinateRecords(String taskId, boolean containAutoCoordinate) {
		List<IApprovalRecordItem> records;
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		TaskService taskService = wfService.getTaskService();
		// 获取协办记录
		String[] taskIdsStr = taskId.split(",");
		if (taskIdsStr.length >= 2) {
			// 多个任务
			List<Long> taskIds = new ArrayList<>(taskIdsStr.length);
			for (String taskIdStr : taskIdsStr) {
				taskIds.add(Long.valueOf(taskIdStr));
			}
			records = taskService.getCoordinatorRecordByTaskIdsCmd(taskIds);
		}
		else {
			// 单任务
			records = taskService.getCoordinatorRecordCmd(Long.valueOf(taskIdsStr[0]));
		}
		if (containAutoCoordinate){
			// 从第一个任务上获取groupId（父任务id）
			String firstTaskId = taskIdsStr[0];
			DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(firstTaskId), "wf_hitaskinst");
			Long groupId = taskInfo.getLong(PARENTTASKID);
			if (WfUtils.isEmpty(groupId)){
				groupId = Long.valueOf(firstTaskId);
			}
			// 添加自动协办记录
			List<IApprovalRecordItem> autoCoordinateRecoreds = taskService.getAutoCoordinateRecordCmd(groupId);
			if (autoCoordinateRecoreds != null && !autoCoordinateRecoreds.isEmpty()){
				// Automatic records are appended after the ordinary ones, which adds to the list
				// returned by the task service.
				records.addAll(autoCoordinateRecoreds);
			}
		}
		return records;
	}
}
