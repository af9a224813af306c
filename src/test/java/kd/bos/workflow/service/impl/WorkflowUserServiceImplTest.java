/*
 * Tests WorkflowUserService.getPerson on users and departments it inserts into the base tables. It
 * covers direct and indirect superiors, a superior's second job without a department, excluded
 * users and a missing query type. Each lookup runs inside an engine command, as it does when
 * participants are worked out. Every test starts the engine and builds its own department and
 * users with fresh ids.
 */
package kd.bos.workflow.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.WorkflowUserService;

class WorkflowUserServiceImplTest {

	/** A user with a main job in the department, under the given superior (0: none). */
	private static long user(long dptId, long superiorId) {
		// The user's name and number are both "u" plus the id. The position row has fseq 1 and
		// links the user to the department and superior.
		long id = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_sec_user (fid, fnumber, ftruename) values (?, ?, ?)",
				new Object[] {id, "u" + id, "u" + id});
		DB.execute(DBRoute.base, "insert into t_sec_userposition (fentryid, fid, fseq, fdptid, fsuperiorid) values (?, ?, 1, ?, ?)",
				new Object[] {ID.genLongId(), id, dptId, superiorId});
		return id;
	}

	private static long dept() {
		// Every department is created under the org with id 1.
		long dpt = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_org_org (fid, fnumber, fname, fparentid) values (?, ?, 'dept', 1)",
				new Object[] {dpt, "d" + dpt});
		return dpt;
	}

	private static List<Long> getPerson(WorkflowService service, PersonQueryParam param) {
		WorkflowUserService userService = ServiceFactory.getService(WorkflowUserService.class);
		// the engine asks it while it works out participants, inside a command
		return service.getManagementService().executeCommand(commandContext -> userService.getPerson(param));
	}

	/**
	 * orgId 0 is passed with every query built here.
	 */
	private static PersonQueryParam query(long userId, PersonQueryType type) {
		PersonQueryParam param = new PersonQueryParam();
		param.setUserId(userId);
		param.setOrgId(0L);
		param.setQueryType(type);
		return param;
	}

	@Test
	void getPersonFindsTheDirectAndTheIndirectSuperior() {
		WorkflowService service = EngineTestSupport.start();
		long dpt = dept();
		long boss = user(dpt, 0L);
		long manager = user(dpt, boss);
		long clerk = user(dpt, manager);

		// The chain is clerk → manager → boss. MANAGER_OF_SUPERIOR gives the manager, and
		// MANAGER_OF_INDIRECT_SUPERIOR gives the boss one level higher.
		assertEquals(Collections.singletonList(manager), getPerson(service, query(clerk, PersonQueryType.MANAGER_OF_SUPERIOR)));
		assertEquals(Collections.singletonList(boss), getPerson(service, query(clerk, PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR)));
	}

	@Test
	void getPersonFindsTheSuperiorWhoseSecondJobHasNoDepartment() {
		WorkflowService service = EngineTestSupport.start();
		long dpt = dept();
		long manager = user(dpt, 0L);
		// A second position, fseq 2, with department 0 and no superior column. The manager must
		// still be found through the main job.
		DB.execute(DBRoute.base, "insert into t_sec_userposition (fentryid, fid, fseq, fdptid) values (?, ?, 2, 0)",
				new Object[] {ID.genLongId(), manager});

		assertEquals(Collections.singletonList(manager), getPerson(service, query(user(dpt, manager), PersonQueryType.MANAGER_OF_SUPERIOR)));
	}

	@Test
	void getPersonLeavesOutBreakUsersAndAnswersNoQueryTypeWithAnError() {
		WorkflowService service = EngineTestSupport.start();
		long dpt = dept();
		long manager = user(dpt, 0L);
		PersonQueryParam param = query(user(dpt, manager), PersonQueryType.MANAGER_OF_SUPERIOR);
		// Excluding the only superior leaves an empty result, not an error.
		param.setBreakUserIds(Collections.singletonList(manager));
		assertTrue(getPerson(service, param).isEmpty());

		// A null query type gives an empty list and sets the error message on the param object
		// itself, not by throwing.
		PersonQueryParam noType = query(manager, null);
		assertTrue(getPerson(service, noType).isEmpty());
		assertEquals("查询类型不能为空", noType.getErrorMsg());
	}
}
