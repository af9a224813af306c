package kd.bos.workflow.devopos;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.workflow.devopos.info.IndicatorInfo;

/**
 * The engine's side of workflow operations and maintenance: it hands the indicators it gathers
 * (messages, jobs, tasks, plug-in runs), the bills that entered no process and the alarms to the
 * platform's workflow devops service, which stores and evaluates them.
 */
public class WorkflowDevopsService {

	private static final Log logger = LogFactory.getLog(WorkflowDevopsService.class);

	private static final String CLOUD_ID = "bos";
	private static final String APP_ID = "wf";
	private static final String SERVICE_NAME = "WorkflowDevopsService";

	private WorkflowDevopsService() {
	}

	/**
	 * Each call builds a new instance, which holds nothing but constants.
	 */
	public static WorkflowDevopsService create() {
		return new WorkflowDevopsService();
	}

	/**
	 * Hands one indicator to the devops service.
	 */
	public void exceutionDataCollection(IndicatorInfo indicatorInfo) {
		invoke("exceutionDataCollection", indicatorInfo);
	}

	public void batchExceutionDataCollection(List<IndicatorInfo> indicatorInfos) {
		// A null or empty list makes no remote call.
		if (indicatorInfos == null || indicatorInfos.isEmpty()) {
			return;
		}
		invoke("batchExceutionDataCollection", indicatorInfos);
	}

	/**
	 * Hands a newly created engine entity (task, comment, job, process instance ...) to the devops
	 * service, which derives its indicators from it.
	 */
	public void exceutionDataCollectionFromEntity(Object entity) {
		invoke("exceutionDataCollectionFromEntity", entity);
	}

	public void sendAlarmMessage(String scene, String tag, ILocaleString title, ILocaleString content, Map<String, Object> params) {
		invoke("sendAlarmMessage", scene, tag, title, content, params);
	}

	/**
	 * Whether bills of this entity that enter no process are to be logged.
	 */
	public boolean needLogProcessNotExist(String entityNumber) {
		// A null or non-Boolean answer counts as false, so nothing is logged.
		return Boolean.TRUE.equals(invoke("needLogProcessNotExist", entityNumber));
	}

	/**
	 * Tells the submitter that the bill entered no process; answers the id of the alarm message log.
	 */
	public Long notifySubmitterProcessNotEntered(DynamicObject businessModel, ProcessNotExistPoJo poJo) {
		// The answer is cast, so anything other than a Long or null fails with ClassCastException.
		return (Long) invoke("notifySubmitterProcessNotEntered", businessModel, poJo);
	}

	public void logProcessNotExist(ProcessNotExistPoJo poJo) {
		invoke("logProcessNotExist", poJo);
	}

	/**
	 * Removes the "entered no process" log of a bill that has now entered one.
	 */
	public void removeLog(String businessKey, String entityNumber) {
		invoke("removeLog", businessKey, entityNumber);
	}

	public void finishTestingMsgJobToMq(Long jobId) {
		invoke("finishTestingMsgJobToMq", jobId);
	}

	public void repairSysErrorProcessInstance() {
		invoke("repairSysErrorProcessInstance");
	}

	/**
	 * The remote method is chosen by this name string, so each string must match the method's name
	 * on the devops service. The arguments are passed in the order given.
	 */
	private Object invoke(String method, Object... args) {
		logger.debug(String.format("devops %s", method));
		return DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, method, args);
	}
}
