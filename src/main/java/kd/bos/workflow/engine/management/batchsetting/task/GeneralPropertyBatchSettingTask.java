/*
 * Scheduled task for general properties. It reads the target ids and the JSON-encoded property
 * list from its parameters and passes both, with itself for progress and stop handling, to the
 * management service.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class GeneralPropertyBatchSettingTask extends AbstractBatchSettingTask{

	@Override
	public void executeTask(Map<String, Object> params) throws KDException {
		// Unchecked cast: the elements are assumed to be Long values.
		List<Long> ids = (List<Long>) params.get("ids");		
		String propertiesStr = (String) params.get("properties");
		List<BatchSettingProperty> properties = SerializationUtils.fromJsonStringToList(propertiesStr,BatchSettingProperty.class);
		
		WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
		wfService.getManagementService().batchSettingGeneralProperties(ids,properties,this);
	}

}
