/*
 * Two tests create an address-message job inside a management-service command and check what the
 * job carries from its caller. The first builds a cross-tenant query context on the current thread
 * and then creates the job. It parses the job's handler configuration as JSON and checks the
 * data-source entry kept under the entity and bill id. The second passes a bill number in the job
 * variables and reads it back through a trace info built from the job.
 */
package kd.bos.workflow.engine.impl.asyncexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.relservice.biz.BusinessObjectQueryContextHelper;
import kd.bos.workflow.service.WfTraceType;
import kd.bos.workflow.service.WorkflowService;

/** A job's settings carry what WfJobHandler puts back on the job's thread: data sources, the bill number. */
class JobSettingsTest {

	@Test
	@SuppressWarnings("unchecked")
	void jobCarriesTheBusinessObjectDataSourceOfItsThread() {
		WorkflowService service = EngineTestSupport.start();
		// The map describes a cross-tenant query from tenant t1 to tenant t2, which is why the
		// test later expects the source type "CT" and the target tenant t2.
		Map<String, Object> crossTenant = new HashMap<>();
		crossTenant.put("isCrossTenant", true);
		crossTenant.put("currentTenantId", "t1");
		crossTenant.put("targetTenantId", "t2");
		crossTenant.put("crossTenantInfo", "{}");
		try {
			// The context is built on this thread before the command creates the job, so that the
			// job's settings can pick it up.
			BusinessObjectQueryContextHelper.buildContext("42", "wftest_bill", crossTenant);
			String settings = service.getManagementService().executeCommand(
					cc -> cc.getJobManager().createAddressMessageJob("42", "submit", "wftest_bill", null).getJobHandlerConfiguration());
			// The settings string is passed as the assertion message, so a failing check prints
			// the whole configuration.
			Map<String, Object> sources = (Map<String, Object>) SerializationUtils.fromJsonString(settings, Map.class)
					.get(WfConstanst.BUSINESSOBJECTDATASOURCE);
			assertNotNull(sources, settings);
			// The source key is the entity number, the bill id and "dataSource" joined by
			// underscores: "wftest_bill", "42" gives "wftest_bill_42_dataSource".
			Map<String, Object> source = (Map<String, Object>) sources.get("wftest_bill_42_dataSource");
			assertEquals("CT", source.get("dataSourceType"));
			assertEquals("t2", source.get("targetTenantId"));
		} finally {
			// The data sources sit in ThreadTruck for this thread, so they are removed even on
			// failure to keep them out of later tests run on it.
			ThreadTruck.remove(WfConstanst.BUSINESSOBJECTDATASOURCE);
		}
	}

	@Test
	void addressJobTellsItsTraceTheBillNumberItWasTriggeredFor() {
		WorkflowService service = EngineTestSupport.start();
		Map<String, Object> variables = new HashMap<>();
		// The "_billno_" variable holds the number the trace info is expected to return.
		variables.put("_billno_", "B42");
		JobEntity job = service.getManagementService().executeCommand(
				cc -> cc.getJobManager().createAddressMessageJob("42", "submit", "wftest_bill", variables));
		assertEquals("B42", new WfTraceType.WfTraceJobInfo(job, null).getBillNo());
	}
}
