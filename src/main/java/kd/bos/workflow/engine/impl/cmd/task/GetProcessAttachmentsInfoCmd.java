/*
 * Collects the attachments of approval comments for one business record. Comment ids come from
 * wf_hicomment and, when printing third-party approval records is configured, also from
 * wf_trdhicomment. The ids are merged, written as a parenthesized list and handed to the historic
 * attachment manager. Entries without attachments are dropped from the result. Empty inputs or no
 * matching comments return an immutable empty map.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessAttachmentsInfoCmd implements Command<Map<String, List<ApprovalAttachmentInfo>>>, Serializable {
	
	private static final long serialVersionUID = 678868592618149790L;
	
	private String entityNumber;
	
	private String businessKey;
	
    public GetProcessAttachmentsInfoCmd(String entityNumber, String businessKey){
		this.entityNumber = entityNumber;
		this.businessKey = businessKey;
	}

	public Map<String, List<ApprovalAttachmentInfo>> execute(CommandContext commandContext) {
		if (WfUtils.isEmpty(this.entityNumber) || WfUtils.isEmpty(this.businessKey)) {
			return Collections.emptyMap();
		}
		// Ids from the two tables are concatenated in order, without removing duplicates.
		List<Long> commentIds = new ArrayList<Long>();
		List<Long> commentIdsTemp = this.getCommentIds("wf_hicomment");
		if (null != commentIdsTemp && !commentIdsTemp.isEmpty()) {
			commentIds.addAll(commentIdsTemp);
		}
		boolean printTrdApprovalRecord = WfConfigurationUtil.printTrdApprovalRecord();
		//集成流程是否也查外部应用的审批意见和附件
		if (printTrdApprovalRecord) {
			//集成审批
			commentIdsTemp = this.getCommentIds("wf_trdhicomment");
			if (null != commentIdsTemp && !commentIdsTemp.isEmpty()) {
				commentIds.addAll(commentIdsTemp);
			}
		}
		// Returning here means the attachment manager is never handed an empty "()" list.
		if (commentIds.isEmpty()) {
			return Collections.emptyMap();
		}
		return this.getProcessAttachmentsInfo(commentIds, commandContext);
	}
	
	
	/**
	 * 
	 * @param commentIds 审核意见主键
	 * @param commandContext 
	 * @return 审核意见下附件信息
	 */
	private Map<String, List<ApprovalAttachmentInfo>> getProcessAttachmentsInfo(
			List<Long> commentIds, CommandContext commandContext) {
		Map<String, List<ApprovalAttachmentInfo>> attachmentInfosFormat = new HashMap<>(commentIds.size());
		// Builds "(a,b,c)", where a comma follows every id except the last, tracked by index
		// against size. For ids 11 and 12 the loop appends 11, a comma, then 12, giving "(11,12)".
		StringBuilder contentIds = new StringBuilder("(");
		int index = 0;
		int size = commentIds.size();
		for (Long key : commentIds) {
			contentIds.append(key);
			if (index < size - 1) {
				contentIds.append(',');
			}
			index++;
		 }
		contentIds.append(')');
		// The keys of this map are copied unchanged into the result.
		Map<String, RecordItemAttachmentInfo> attachmentInfos = commandContext.getHistoricAttachmentEntityManager().getAttachmentInfo(contentIds.toString(),null);
   	 	if (null == attachmentInfos || attachmentInfos.isEmpty()) {
   	 		return Collections.EMPTY_MAP;
   	 	}
   	 	Set<Map.Entry<String, RecordItemAttachmentInfo>> entrySet = attachmentInfos.entrySet();
   	 	Iterator<Map.Entry<String, RecordItemAttachmentInfo>> entrySetIte = entrySet.iterator();
   	 	Map.Entry<String, RecordItemAttachmentInfo> entry = null;
   	 	List<ApprovalAttachmentInfo> attachments = null;
   	 	RecordItemAttachmentInfo recordItemAttachmentInfo = null;
   	 	while (entrySetIte.hasNext()) {
	   	 	entry = entrySetIte.next();
	   	 	// Null entries, null values and empty attachment lists are skipped, so every list in
	   	 	// the result holds at least one attachment.
	   	 	if (null == entry) {
	   	 		continue;
	   	 	}
	   	 	recordItemAttachmentInfo = entry.getValue();
	   	 	if (null == recordItemAttachmentInfo) {
	   	 		continue;
	   	 	}
	   	 	attachments = recordItemAttachmentInfo.getAttachments();
	   	 	if (null == attachments || attachments.isEmpty()) {
	   	 		continue;
	   	 	}
	   	 	attachmentInfosFormat.put(entry.getKey(), attachments);
   	 	}
		return attachmentInfosFormat;
	}

	private List<Long> getCommentIds(String table) {
		// Both the business key and the entity number must match, and only the id column is read.
		QFilter[] filters = new QFilter[]{new QFilter("businessKey", "=", businessKey), new QFilter("entitynumber", "=", entityNumber)};
		DynamicObjectCollection collection = QueryServiceHelper.query(table, "id", filters);
		if (null == collection || collection.isEmpty()) {
			// Returns null rather than an empty list when nothing is found; execute checks for
			// null before merging.
			return null;
		}
		List<Long> commentIds = new ArrayList<Long>(collection.size());
		for (DynamicObject dynamicObject : collection) {
			if (null == dynamicObject) {
				continue;
			}
			commentIds.add(dynamicObject.getLong("id"));
		}
		return commentIds;
	}
	
}
