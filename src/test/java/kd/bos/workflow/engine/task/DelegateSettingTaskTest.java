/*
 * Tests delegation settings end to end against the workflow engine. Each test creates users, saves
 * and enables a delegation from an assignor to a trustee over a window of days counted from now,
 * then deploys and starts a one-approver process and reads the first task's participants. In the
 * tests that read participants, delegate runs before taskOf, so the delegation exists when the
 * task is created. Some tests then edit the saved wf_delegatesetting record through the business
 * data service, or call the trustee search directly inside an engine command.
 */
package kd.bos.workflow.engine.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.basedata.DelegateSettingInfo;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.delegate.DelegateTaskEventProperties;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.DelegateTaskEvent;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/** A task for a user who delegates goes to the trustee while the delegation is enabled and in its days. */
class DelegateSettingTaskTest {

	/**
	 * Milliseconds in one day; since it is a long, fromDay * DAY is computed in long and cannot
	 * overflow int.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	/**
	 * Saves and enables one delegation and returns its id; the cast is unchecked because the
	 * result map holds untyped values.
	 */
	@SuppressWarnings("unchecked")
	private static Long delegate(long assignor, long trustee, int fromDay, int toDay) {
		ManagementService management = ProcessTestSupport.start().getManagementService();
		DelegateSettingInfo info = new DelegateSettingInfo();
		info.setAssignorId(assignor);
		info.setTrusteeId(trustee);
		// The window is relative to now: (-1, 10) runs from one day ago to ten days ahead and so
		// covers now, while (20, 30) has not started yet.
		info.setStartTime(new Date(System.currentTimeMillis() + fromDay * DAY));
		info.setEndTime(new Date(System.currentTimeMillis() + toDay * DAY));
		Map<String, Object> result = management.saveAndEnableDelegateSettings(Collections.singletonList(info));
		// If the save reports no success, the list is empty and get(0) throws, which fails the
		// calling test.
		return ((List<Long>) result.get("successIds")).get(0);
	}

	/**
	 * Each call builds start, gateway, audit1 and end under a fresh key, so each call deploys a
	 * new definition and starts a new instance on a new bill of amount one.
	 */
	private static TaskEntity taskOf(long approver) {
		// a gateway first: the node right after the start is the sender's and delegates nothing
		String key = ProcessTestSupport.newKey();
		JSONObject model = ProcessTestSupport.root(key);
		JSONArray shapes = model.getJSONArray("childShapes");
		shapes.add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		shapes.add(ProcessTestSupport.shape("gw", "ExclusiveGateway", "gw"));
		shapes.add(ProcessTestSupport.userTask("audit1", "audit", String.valueOf(approver)));
		shapes.add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		ProcessTestSupport.flow(model, "f1", "start", "gw", null);
		ProcessTestSupport.flow(model, "f2", "gw", "audit1", null);
		ProcessTestSupport.flow(model, "f3", "audit1", "end", null);
		ProcessDefinition def = ProcessTestSupport.deploy(model);
		Long pi = ProcessTestSupport.startProcess(def.getKey(), ProcessTestSupport.newBill(BigDecimal.ONE), null);
		TaskEntity task = ProcessTestSupport.firstTask(pi);
		assertNotNull(task);
		return task;
	}

	/** Trustee id -> assignor id of the task's participants (the assignor itself maps to 0). */
	private static Map<Long, Long> participants(TaskEntity task) {
		// A user linked twice keeps only the last link's owner, since put overwrites.
		Map<Long, Long> result = new HashMap<>();
		for (HistoricIdentityLinkEntity link : ProcessTestSupport.start().getTaskService()
				.getParticipantInfoByTaskIds(Collections.singletonList(task.getId()))) {
			// A null owner becomes 0 so that get returns 0 rather than null and containsKey still
			// sees the user.
			result.put(link.getUserId(), link.getOwnerId() == null ? 0L : link.getOwnerId());
		}
		return result;
	}

	@Test
	void taskGoesToTheTrusteeUntilTheDelegationIsDisabled() {
		long a = ProcessTestSupport.newUser("assignor");
		long b = ProcessTestSupport.newUser("trustee");
		Long id = delegate(a, b, -1, 10);
		// The trustee b must be a participant whose owner is the assignor a.
		assertEquals(Long.valueOf(a), participants(taskOf(a)).get(b));

		// The status change goes through the data layer rather than the management service, and
		// the next taskOf starts a new process, which must no longer see the delegation.
		DynamicObject setting = BusinessDataServiceHelper.loadSingle(id, "wf_delegatesetting");
		setting.set("status", "0");
		SaveServiceHelper.save(new DynamicObject[] { setting });
		assertTrue(ProcessTestSupport.start().getRepositoryService().isAllDelegateDisable(Collections.singletonList(id)));
		Map<Long, Long> after = participants(taskOf(a));
		assertTrue(after.containsKey(a));
		assertFalse(after.containsKey(b));
	}

	@Test
	void transferByTheAssignorTellsTheResumeListenersWhomTheTaskWasDelegatedTo() {
		long a = ProcessTestSupport.newUser("assignor");
		long b = ProcessTestSupport.newUser("trustee");
		long c = ProcessTestSupport.newUser("transferee");
		delegate(a, b, -1, 10);
		TaskEntity task = taskOf(a);
		TaskService tasks = ProcessTestSupport.start().getTaskService();
		List<DelegateTaskEvent> events = new ArrayList<>();
		// The listener is registered only for TASK_DELEGATERESUME, so every event it gets is
		// expected to be a DelegateTaskEvent.
		ActivitiEventListener listener = new ActivitiEventListener() {
			@Override
			public void onEvent(ActivitiEvent event) {
				events.add((DelegateTaskEvent) event);
			}

			@Override
			public boolean isFailOnException() {
				return true;
			}
		};
		ActivitiEventDispatcher dispatcher = ProcessEngines.getDefaultProcessEngine().getProcessEngineConfiguration().getEventDispatcher();
		dispatcher.addEventListener(listener, ActivitiEventType.TASK_DELEGATERESUME);
		// The transfer is made while logged in as the assignor; the finally block removes the
		// listener and restores the default test user even if the transfer throws.
		EngineTestSupport.login(String.valueOf(a));
		try {
			tasks.taskTransfer(task.getId(), c, new LocaleString("away"), Boolean.FALSE, a, Boolean.FALSE);
		} finally {
			dispatcher.removeEventListener(listener);
			EngineTestSupport.login(EngineTestSupport.USER_ID);
		}

		// One transfer must raise exactly one resume event, carrying the single a to b delegation.
		assertEquals(1, events.size());
		List<DelegateTaskEventProperties> delegated = events.get(0).getDelegateTaskEventProperties();
		assertEquals(1, delegated.size());
		assertEquals(Long.valueOf(a), delegated.get(0).getAssignorId());
		assertEquals(Long.valueOf(b), delegated.get(0).getTrusteeId());
	}

	@Test
	void aLatestVersionDelegationOfARemovedProcessLeavesTheOtherDelegationInForce() {
		long a = ProcessTestSupport.newUser("assignor");
		long b = ProcessTestSupport.newUser("trustee");
		long c = ProcessTestSupport.newUser("trustee");
		delegate(a, b, -1, 10);
		// The second delegation, a to c, is pointed at a freshly generated process definition id
		// that no deployed process has, and is marked latest version.
		DynamicObject setting = BusinessDataServiceHelper.loadSingle(delegate(a, c, -1, 10), "wf_delegatesetting");
		setting.set("processdefinitionid", ID.genLongId());
		setting.set("islatestversion", Boolean.TRUE);
		SaveServiceHelper.save(new DynamicObject[] { setting });

		Map<Long, Long> parts = participants(taskOf(a));
		// The task must still go to b, with c left out.
		assertEquals(Long.valueOf(a), parts.get(b));
		assertFalse(parts.containsKey(c));
	}

	@Test
	void twoTrusteesDelegatingToEachOtherEndTheTrusteeSearchAtTheSecondTrustee() {
		long a = ProcessTestSupport.newUser("assignor");
		long b = ProcessTestSupport.newUser("trustee");
		long c = ProcessTestSupport.newUser("trustee");
		// The task is created before any delegation exists; the search below is run on it
		// directly.
		TaskEntity task = taskOf(a);
		// The array is evaluated left to right, giving a to b, b to c and c to b, which loops back
		// to b; each is limited to this task's definition and node.
		for (Long id : new Long[] { delegate(a, b, -1, 10), delegate(b, c, -1, 10), delegate(c, b, -1, 10) }) {
			DynamicObject setting = BusinessDataServiceHelper.loadSingle(id, "wf_delegatesetting");
			setting.set("processdefinitionid", task.getProcessDefinitionId());
			setting.set("delegatenodeid", task.getTaskDefinitionKey());
			SaveServiceHelper.save(new DynamicObject[] { setting });
		}
		// The search runs inside executeCommand to get a command context and its delegate setting
		// entity manager, starting from a with an empty map.
		Set<Long> trustees = ProcessTestSupport.start().getManagementService().executeCommand((Command<Set<Long>>) ctx ->
				TaskBehaviorUtil.findTrustParticipants(ctx.getDelegateSettingEntityManager(), a, task, new HashMap<>()));
		// Starting from a, the search goes to b, then c, and does not follow c back to b, leaving
		// only c.
		assertEquals(Collections.singleton(c), trustees);
	}

	@Test
	void delegationOutsideItsDaysDoesNotApply() {
		long a = ProcessTestSupport.newUser("assignor");
		long b = ProcessTestSupport.newUser("trustee");
		// The window starts twenty days ahead, so the task stays with the assignor.
		delegate(a, b, 20, 30);
		Map<Long, Long> parts = participants(taskOf(a));
		assertTrue(parts.containsKey(a));
		assertFalse(parts.containsKey(b));
	}
}
