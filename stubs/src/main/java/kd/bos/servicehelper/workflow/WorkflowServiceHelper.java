/* Stand-in for the host platform: the platform's door to the workflow engine's service. */
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.service.impl.ServiceFactory;

public class WorkflowServiceHelper {

	private WorkflowServiceHelper() {
	}

	private static IWorkflowService service() {
		return ServiceFactory.getService(IWorkflowService.class);
	}

	public static void tryTriggerProcess(String businessKey, String operation, String entityNumber, Map<String, Object> variables) {
		service().tryTriggerProcess(businessKey, operation, entityNumber, variables);
	}

	public static List<IApprovalRecordGroup> getApprovalRecords(String entityNumber, String businessKey, boolean allRecord) {
		return service().getApprovalRecords(entityNumber, businessKey, allRecord);
	}

	public static DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String userId) {
		return service().getToHandleTasksByUserId(start, limit, userId, null, null);
	}

	public static Long getTaskCountByType(String userId, String type) {
		return Long.valueOf(service().getTaskCountByType(userId, type));
	}
}
