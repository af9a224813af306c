/*
 * Returns display maps for a process instance's feedback entries. Feedbacks are loaded by process
 * instance id, their creator ids are resolved in one UserServiceHelper.get call, and
 * getFeedbackInfos pairs each feedback with its creator's name and avatar.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntity;

public class GetFeedbackInfosByProcessInstanceIdCmd implements Command<List<Map<String,Object>>>,Serializable{

	private static final long serialVersionUID = -1177564029400475819L;

	private String processInstanceId;
	
	public GetFeedbackInfosByProcessInstanceIdCmd(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}
	
	@Override
	public List<Map<String,Object>> execute(CommandContext commandContext) {
		
		List<Map<String,Object>> feedbackInfos = new ArrayList<Map<String,Object>>();
		
		List<FeedbackEntity> feedbacks = commandContext.getFeedbackEntityManager().findFeedbacksByProcessInstanceId(processInstanceId);
		// No feedback means an empty list and no user lookup.
		if(null == feedbacks || 0 == feedbacks.size()){
			return feedbackInfos;
		}
		List<Long> userIds = null;
		if(WfUtils.isNotEmptyForCollection(feedbacks)){
			// One id per feedback, in feedback order, duplicates included.
			userIds = new ArrayList<Long>(feedbacks.size());
			for(FeedbackEntity entity : feedbacks){
				userIds.add(entity.getCreatorId());
			}
		}else{
			userIds = new ArrayList<Long>(1);
		}
		List<Map<String, Object>> userInfos = UserServiceHelper.get(userIds);

		feedbackInfos = getFeedbackInfos(feedbacks, userInfos);

		return feedbackInfos;
	}

	/**
	 * Builds one map per feedback, in input order, with the keys avatar, username, feedbackmsg,
	 * createdate, id and creatorid.
	 */
	private List<Map<String, Object>> getFeedbackInfos(List<FeedbackEntity> feedbacks, List<Map<String, Object>> userInfos) {
		List<Map<String, Object>> feedbackInfos;
		if(WfUtils.isNotEmptyForCollection(feedbacks)){
			feedbackInfos = new ArrayList<Map<String,Object>>(feedbacks.size());
			Map<String,Object> feedbackInfo = null;
			Long userId = null;
			String userName = null;
			String userAvatar = null;
			for(FeedbackEntity entity : feedbacks){
				userId = entity.getCreatorId();
				for(Map<String,Object> map : userInfos){
					// Reset before each user entry, so a creator with no matching entry ends with
					// a null name and avatar rather than a previous creator's values.
					userName = null;
					userAvatar = null;
					// Long.equals matches only when the map's id is a Long of the same value.
					if(userId.equals(map.get("id"))){
						// Expects the name value to be an ILocaleString, whose toString gives the
						// text.
						userName = ((ILocaleString) map.get("name")).toString();
						userAvatar = WfUtils.getAbsAvatarPath(map.get("picturefield"));
						break;
					}
				}
				feedbackInfo = new HashMap<String,Object>();
				feedbackInfo.put("avatar", userAvatar);
				feedbackInfo.put("username", userName);
				feedbackInfo.put("feedbackmsg", entity.getFeedbackMsg());
				feedbackInfo.put("createdate", entity.getCreateDate());
				feedbackInfo.put("id", entity.getId());
				feedbackInfo.put("creatorid", userId);
				feedbackInfos.add(feedbackInfo);
			}
		}else{
			feedbackInfos = new ArrayList<Map<String,Object>>(1);
		}
		return feedbackInfos;
	}


}
