package kd.bos.workflow.engine.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.framework.StandInRecorder;
import kd.bos.id.ID;
import kd.bos.message.api.EmailInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.AcquireAsyncJobsDueTask;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.JobTestSupport;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.cmd.CreateToDoCmd;
import kd.bos.workflow.engine.task.center.operation.ctx.OperationContext;
import kd.bos.workflow.engine.task.center.operation.expire.ExpireAutoAuditOperation;

/**
 * To-do messages of tasks: sent through the channels of the "task" message type (here the mail
 * channel) when a task is created, handed on and finished.
 */
class TaskMessageTest {

	/**
	 * Id of the message type row inserted for each test, kept so the after hook can delete it.
	 */
	private Long typeId;

	@BeforeEach
	void taskTypeSendsThroughMail() {
		ProcessTestSupport.start();
		MessageChannelTest.emailChannel();
		typeId = ID.genLongId();
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_msg_type (fid, fnumber, fchannels) VALUES (?, 'task', 'email')", new Object[] { typeId });
	}

	@AfterEach
	void removeTaskType() {
		DB.execute(DBRoute.of("sys"), "DELETE FROM t_msg_type WHERE fid = ?", new Object[] { typeId });
		// Restores the default user, because some tests log in as the approver.
		EngineTestSupport.login(EngineTestSupport.USER_ID);
	}

	static long userWithMail() {
		long user = ProcessTestSupport.newUser("approver");
		DB.execute(DBRoute.of("sys"), "UPDATE t_sec_user SET femail = ? WHERE fid = ?", new Object[] { address(user), user });
		return user;
	}

	static String address(long user) {
		// The user id is put into the address, so each user's address is unique.
		return "a" + user + "@example.test";
	}

	static TaskEntity startedTask(long approver) {
		// Deploys a process with this approver and starts it on a new bill.
		String key = ProcessTestSupport.deploy(String.valueOf(approver)).getKey();
		Long pi = ProcessTestSupport.startProcess(key, ProcessTestSupport.newBill(BigDecimal.ONE), new HashMap<>());
		TaskEntity task = ProcessTestSupport.firstTask(pi);
		// Fails the calling test at once if no task was created.
		assertNotNull(task);
		return task;
	}

	@Test
	void createdTaskSendsItsToDoToTheApprover() throws Exception {
		long approver = userWithMail();

		startedTask(approver);

		assertTrue(JobTestSupport.await(() -> toDoMailTo(address(approver)).isPresent()));
	}

	@Test
	void toDoCreatedWithoutAsyncIsSentWhenTheCommandCloses() {
		long approver = userWithMail();
		TaskEntity task = startedTask(approver);
		// Waits for the to-do made when the task was created and clears the record, so only the
		// mail from the command below counts.
		ProcessTestSupport.waitForJobs(task.getBusinessKey());
		StandInRecorder.CALLS.clear();

		// The false flag turns async off; the mail is checked right after execute, without
		// polling.
		JobTestSupport.start().getCommandExecutor().execute(new CreateToDoCmd(task.getId(), null, false));

		assertTrue(toDoMailTo(address(approver)).isPresent());
	}

	@Test
	void taskHandedOnSendsItsToDoToTheNewApprover() throws Exception {
		long approver = userWithMail();
		long other = userWithMail();
		TaskEntity task = startedTask(approver);
		TaskService taskService = ProcessTestSupport.start().getTaskService();
		// Logs in as the approver, so the transfer is made by the task's holder.
		EngineTestSupport.login(String.valueOf(approver));

		taskService.taskTransfer(task.getId(), other, new LocaleString("please"), Boolean.FALSE, approver,
				Boolean.FALSE);
		ProcessTestSupport.waitForJobs(task.getBusinessKey());

		assertTrue(JobTestSupport.await(() -> toDoMailTo(address(other)).isPresent()));
	}

	@Test
	void finishedTaskHandsItsDoneToDoToTheChannelAndLogsIt() throws Exception {
		long approver = userWithMail();
		TaskEntity task = startedTask(approver);
		TaskService taskService = ProcessTestSupport.start().getTaskService();
		EngineTestSupport.login(String.valueOf(approver));

		taskService.complete(task.getId(), approver, new HashMap<>());
		ProcessTestSupport.waitForJobs(task.getBusinessKey());

		assertTrue(JobTestSupport.await(() -> QueryServiceHelper.exists("wf_taskjob", new QFilter[] {
				new QFilter("taskid", "=", task.getId()), new QFilter("channel", "=", "email"), new QFilter("state", "=", "DEAL"),
				new QFilter("todostate", "=", "DEALSUCCESS") })));
	}

	@Test
	void dueTaskMessageJobIsRunAndFinishedByTheDueJobsTask() throws Exception {
		long approver = userWithMail();
		TaskEntity task = startedTask(approver);
		ProcessTestSupport.waitForJobs(task.getBusinessKey());
		// the task's to-do job, stored again as a due task message job the way the verify SQL inserts one
		Long todoId = DB.query(DBRoute.workflow, "SELECT fid FROM t_wf_jobrecord WHERE fprocessinstanceid = ? AND fhandlertype = 'async-todo'",
				new Object[] { task.getProcessInstanceId() }, rs -> rs.next() ? rs.getLong(1) : null);
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		// Builds a job entity from that record's wf_job data, then gives it a new id so that it is
		// stored as a separate row.
		JobEntity job = cfg.getJobEntityManager().create(BusinessDataServiceHelper.loadSingle(todoId, "wf_job"));
		job.setId(ID.genLongId());
		// Job type taskMessage in state created, with a lock expiry 60_000 ms in the past, so the
		// test expects the job to be picked up as due.
		job.setJobType("taskMessage");
		job.setState("created");
		job.setLockExpirationTime(new Date(System.currentTimeMillis() - 60_000L));
		cfg.getCommandExecutor().execute(ctx -> {
			ctx.getExecuteJobManager().saveOrUpdateByVerifySql(true, job);
			return null;
		});
		// Clears recorded calls, so the mail checked below can only come from the due-jobs run.
		StandInRecorder.CALLS.clear();

		// Runs the due-jobs task once; the assertions follow without polling, so the job must be
		// done within this call.
		new AcquireAsyncJobsDueTask().execute(RequestContext.get(), null);

		assertTrue(toDoMailTo(address(approver)).isPresent());
		// The copied job's row in t_wf_taskjobrecord must be in state completed.
		assertEquals("completed", DB.query(DBRoute.workflow, "SELECT fstate FROM t_wf_taskjobrecord WHERE fid = ?",
				new Object[] { job.getId() }, rs -> rs.next() ? rs.getString(1) : null));
	}

	@Test
	void anExpiryAutoRejectStoppedByTheForkCheckLeavesTheTaskItsToDo() {
		long approver = userWithMail();
		JSONObject root = ProcessTestSupport.root(ProcessTestSupport.newKey());
		JSONArray shapes = root.getJSONArray("childShapes");
		shapes.add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		// Two parallel gateways, fork and join, each with a property named after itself set to
		// true.
		for (String gate : new String[] { "fork", "join" }) {
			JSONObject g = ProcessTestSupport.shape(gate, "ParallelGateway", gate);
			g.getJSONObject("properties").put(gate, true);
			shapes.add(g);
		}
		// Two audit nodes, a and b, run in parallel between fork and join, and both are assigned
		// to the approver.
		for (String id : new String[] { "a", "b" }) {
			JSONObject node = ProcessTestSupport.userTask(id, id, String.valueOf(approver));
			// Sets the stencil to AuditTask and gives one Reject decision option, with dynamic
			// reject on and autoAudit and expireModel as empty objects.
			node.getJSONObject("stencil").put("id", "AuditTask");
			JSONObject reject = new JSONObject();
			reject.put("id", "r" + id);
			reject.put("number", "Reject");
			reject.put("auditType", "reject");
			JSONArray options = new JSONArray();
			options.add(reject);
			node.getJSONObject("properties").put("decisionOptions", options);
			node.getJSONObject("properties").put("dynamicReject", true);
			node.getJSONObject("properties").put("autoAudit", new JSONObject());
			node.getJSONObject("properties").put("expireModel", new JSONObject());
			shapes.add(node);
			// Incoming and outgoing flows are named in and out followed by the node id.
			ProcessTestSupport.flow(root, "in" + id, "fork", id, null);
			ProcessTestSupport.flow(root, "out" + id, id, "join", null);
		}
		shapes.add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		ProcessTestSupport.flow(root, "f0", "start", "fork", null);
		ProcessTestSupport.flow(root, "f1", "join", "end", null);
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy(root).getKey(), bill, new HashMap<>());
		// Waits for the start's jobs, so the to-do count taken below no longer changes.
		ProcessTestSupport.waitForJobs(bill);
		TaskEntity task = ProcessTestSupport.firstTask(pi);
		String toDoJobs = "SELECT COUNT(*) FROM t_wf_jobrecord WHERE fprocessinstanceid = ? AND fhandlertype = 'async-todo'";
		int before = DB.query(DBRoute.workflow, toDoJobs, new Object[] { pi }, rs -> rs.next() ? rs.getInt(1) : 0);

		JobTestSupport.start().getCommandExecutor().execute(ctx -> {
			// the other branch has rejected: the fork's join carries the reject key
			ExecutionEntity proinst = ctx.getExecutionEntityManager().findById(pi);
			// Sets the reject key JOIN_fork for fork's current entry cycle, read from the process
			// instance.
			ForkJoinUtils.setJoinNodeRejectKey("fork", ForkJoinUtils.getEnterForkCycle("fork", proinst), proinst, "JOIN_fork");
			OperationContext op = new OperationContext();
			op.setTaskId(task.getId());
			op.setProcessInstanceId(pi);
			op.setProcessDefinitionId(task.getProcessDefinitionId());
			op.setElementId(task.getTaskDefinitionKey());
			Map<String, Object> params = new HashMap<>();
			// The auto decision Reject matches the option number given to the nodes, with the
			// opinion late; participantAsAutoAuditor is off.
			params.put(ExpireAutoAuditOperation.AUTO_DECISION_WHEN_MATCH, "Reject");
			params.put(ExpireAutoAuditOperation.AUTO_OPINION_WHEN_MATCH, "late");
			params.put("participantAsAutoAuditor", Boolean.FALSE);
			new ExpireAutoAuditOperation().execute(op, params);
			return null;
		});

		// The same task is still the first open task, so the reject was not carried out.
		assertEquals(task.getId(), ProcessTestSupport.firstTask(pi).getId());
		assertEquals(before, (int) DB.query(DBRoute.workflow, toDoJobs, new Object[] { pi }, rs -> rs.next() ? rs.getInt(1) : 0));
	}

	/**
	 * Returns the first recorded mail whose receiver list contains the address; mails with no
	 * receiver list are skipped.
	 */
	static Optional<EmailInfo> toDoMailTo(String address) {
		synchronized (StandInRecorder.CALLS) {
			return StandInRecorder.CALLS.stream().filter(c -> "email".equals(c[0])).map(c -> (EmailInfo) ((Object[]) c[1])[0])
					.filter(m -> m.getReceiver() != null && m.getReceiver().contains(address)).findFirst();
		}
	}
}
