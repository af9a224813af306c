/*
 * Saves and enables delegation settings between fresh users through ManagementService. It then
 * calls validateDelegateSetting on one of them to see which error code, if any, it raises. save
 * asserts that exactly one setting succeeded and returns its id, so a refused setup setting fails
 * the test at once. The last test instead passes invalid settings straight to
 * saveAndEnableDelegateSettings and counts the results.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.basedata.DelegateSettingInfo;
import kd.bos.workflow.engine.ManagementService;

/** The rules a delegation setting is checked against: no mutual delegation, no ring. */
class DelegateSettingRulesTest {

	/**
	 * fromDay * DAY is int times long, so 10 * DAY = 864,000,000 is computed in long.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private static ManagementService management;

	@BeforeAll
	static void start() {
		management = ProcessTestSupport.start().getManagementService();
	}

	/** Saves and enables a setting from assignor to trustee over the days (from now); returns its id. */
	@SuppressWarnings("unchecked")
	static Long save(long assignor, long trustee, int fromDay, int toDay) {
		DelegateSettingInfo info = new DelegateSettingInfo();
		info.setAssignorId(assignor);
		info.setTrusteeId(trustee);
		long now = System.currentTimeMillis();
		// Negative offsets start the setting in the past, so -1 to 10 is active now and for ten
		// more days.
		info.setStartTime(new Date(now + fromDay * DAY));
		info.setEndTime(new Date(now + toDay * DAY));
		Map<String, Object> result = management.saveAndEnableDelegateSettings(Collections.singletonList(info));
		// When the count is not 1, the failed infos are shown in the message.
		assertEquals(1, result.get("successCount"), String.valueOf(result.get("failedInfos")));
		return ((List<Long>) result.get("successIds")).get(0);
	}

	@Test
	void mutualDelegationInTheSameDaysIsRefused() {
		long a = ProcessTestSupport.newUser("a");
		long b = ProcessTestSupport.newUser("b");
		// a to b covers days -1 to 10 and b to a covers days 0 to 5, so they overlap. Validating
		// the second with assignor b and trustee a must report mutual delegation.
		save(a, b, -1, 10);
		Long back = save(b, a, 0, 5);
		KDBizException e = assertThrows(KDBizException.class, () -> management.validateDelegateSetting(back, b, a));
		assertEquals("bos.wf.existsMutualDelegate", e.getErrorCode().getCode());
	}

	@Test
	void ringOfDelegationsIsRefused() {
		long a = ProcessTestSupport.newUser("a");
		long b = ProcessTestSupport.newUser("b");
		long c = ProcessTestSupport.newUser("c");
		save(a, b, -1, 10);
		save(b, c, -1, 10);
		// a to b, b to c and c to a share the same days and close a ring of three, which
		// validating the last setting must detect.
		Long last = save(c, a, -1, 10);
		KDBizException e = assertThrows(KDBizException.class, () -> management.validateDelegateSetting(last, null, null));
		assertEquals("bos.wf.existsDelegateRing", e.getErrorCode().getCode());
	}

	@Test
	void aSettingBehindADelegationCycleOfOthersIsNoRing() {
		long a = ProcessTestSupport.newUser("a");
		long t = ProcessTestSupport.newUser("t");
		long b = ProcessTestSupport.newUser("b");
		long c = ProcessTestSupport.newUser("c");
		// b and c delegate to each other on separate day ranges, and c delegates to a. Following a
		// to t never leads back to a, so validation must not throw.
		save(b, c, -1, 5);
		save(c, b, 6, 10);
		save(c, a, -1, 10);
		Long setting = save(a, t, -1, 10);
		assertDoesNotThrow(() -> management.validateDelegateSetting(setting, null, null));
	}

	@Test
	void settingsThatCannotApplyAreNotSaved() {
		long a = ProcessTestSupport.newUser("a");
		// One setting names the same user on both sides; the other ends before it starts.
		DelegateSettingInfo self = new DelegateSettingInfo();
		self.setAssignorId(a);
		self.setTrusteeId(a);
		self.setStartTime(new Date());
		self.setEndTime(new Date(System.currentTimeMillis() + DAY));
		DelegateSettingInfo backwards = new DelegateSettingInfo();
		backwards.setAssignorId(a);
		backwards.setTrusteeId(1L);
		backwards.setStartTime(new Date(System.currentTimeMillis() + DAY));
		backwards.setEndTime(new Date());
		Map<String, Object> result = management.saveAndEnableDelegateSettings(java.util.Arrays.asList(self, backwards));
		// Both settings must fail and none may be saved.
		assertEquals(0, result.get("successCount"));
		assertEquals(2, result.get("failedCount"));
	}
}
