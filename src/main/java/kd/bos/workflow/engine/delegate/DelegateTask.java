package kd.bos.workflow.engine.delegate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.engine.impl.el.IBusinessModel;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.task.IdentityLink;

/**
 * Task as seen by task listeners and delegates (which get it as an AgentTask).
 */
public interface DelegateTask extends VariableScope, AgentTask, IBusinessModel {

	/**
	 * The event name when this task is handed to a task listener, else null.
	 */
	String getEventName();

	void setEventName(String eventName);

	ActivitiListener getCurrentActivitiListener();

	void setCurrentActivitiListener(ActivitiListener currentActivitiListener);

	DelegateExecution getExecution();

	void addCandidateUser(Long userId);

	/**
	 * Adds one link of the given type for the user and returns it; addUserIdentityLinks does this
	 * for many users.
	 */
	IdentityLinkEntity addUserIdentityLink(Long userId, String identityLinkType);

	/**
	 * @return the links added, by user id
	 */
	Map<Long, IdentityLinkEntity> addUserIdentityLinks(List<Long> userIds, String identityLinkType);

	/**
	 * Removes only the link of that type for the user, not the user's other links.
	 */
	void deleteUserIdentityLink(Long userId, String identityLinkType);

	/**
	 * Ids of the users who handle the task.
	 */
	Set<Long> getParticipants();

	ILocaleString getTaskAssignee();

	void setSubject(ILocaleString subject);

	ILocaleString getCaptionPC();

	ILocaleString getCaptionMob();

	void setProcessingPage(String processingPage);

	void setProcessingMobilePage(String processingMobilePage);

	void setMobileFormKey(String mobileFormKey);

	void setHandleState(String handleState);

	/**
	 * Collection form of addCandidateUser.
	 */
	void addCandidateUsers(Collection<Long> candidateUsers);

	/**
	 * Candidates as identity links, not as bare user ids as in getParticipants.
	 */
	Set<IdentityLink> getCandidates();

	String getCurrentWFPlugin();

	void setCurrentWFPlugin(String implementation);

	Map<String, Object> getCurrentWFPluginParams();

	void setCurrentWFPluginParams(Map<String, Object> wfPluginParams);

	boolean isBizTask();
}
