/*
 * Creates one enabled delegate setting per valid input and reports totals for the batch. Each
 * input is checked by validate. A failure records the input's string form with its reason and
 * moves on, so one bad entry does not stop the rest. Valid inputs are copied into a new entity,
 * stamped with the current user as creator and modifier, marked as the latest version, and
 * inserted in input order.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.basedata.DelegateSettingInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;

/**
 * 批量保存并启用委托设置。委托人、受托人、起止时间缺失，委托给自己，或开始不早于结束的设置不保存；
 * 结果给出成功数（successCount）、失败数（failedCount）、成功的委托设置 id（successIds）与失败说明（failedInfos）。
 */
public class SaveAndEnableDelegateSettingsCmd implements Command<Map<String, Object>> {

	private static final Log logger = LogFactory.getLog(SaveAndEnableDelegateSettingsCmd.class);

	/** 委托设置状态：启用 */
	private static final String STATUS_ENABLE = "1";

	private List<DelegateSettingInfo> delegateSettings;

	public SaveAndEnableDelegateSettingsCmd(List<DelegateSettingInfo> delegateSettings) {
		this.delegateSettings = delegateSettings;
	}

	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		DelegateSettingEntityManager delegateSettingEntityManager = commandContext.getDelegateSettingEntityManager();
		// delegateSettings must not be null; its size presizes the id list.
		List<Long> successIds = new ArrayList<Long>(delegateSettings.size());
		List<String> failedInfos = new ArrayList<String>();
		// The current user is read once and stamped on every entity created in this batch.
		Long currentUserId = RequestContext.get().getCurrUserId();
		for (DelegateSettingInfo info : delegateSettings) {
			String invalidReason = validate(info);
			if (invalidReason != null) {
				// The entry uses the DelegateSettingInfo's own string form followed by the reason,
				// e.g. "<info>: assignor and trustee must differ".
				failedInfos.add(String.format("%s: %s", info, invalidReason));
				continue;
			}
			DelegateSettingEntity entity = delegateSettingEntityManager.create();
			entity.setAssignorId(info.getAssignorId());
			entity.setTrusteeId(info.getTrusteeId());
			entity.setScope(info.getScope());
			entity.setEntraBillId(info.getEntraBillId());
			entity.setProcessDefinitionId(info.getProcessDefinitionId());
			entity.setStartTime(info.getStartTime());
			entity.setEndTime(info.getEndTime());
			entity.setSendMsgToAssignor(info.getSendMsgToAssignor());
			entity.setReceiveTodoTask(info.getReceiveTodoTask());
			entity.setDelegateTodo(info.getDelegateTodo());
			entity.setCreatorId(currentUserId);
			entity.setModifierId(currentUserId);
			entity.setLatestVersion(Boolean.TRUE);
			entity.setStatus(STATUS_ENABLE);
			delegateSettingEntityManager.insert(entity);
			successIds.add(entity.getId());
		}
		logger.debug(String.format("saveAndEnableDelegateSettings success[%s] failed[%s]", successIds, failedInfos));

		// successCount and failedCount equal the sizes of successIds and failedInfos, and together
		// they add up to the number of inputs.
		Map<String, Object> result = new HashMap<String, Object>(4);
		result.put("successCount", successIds.size());
		result.put("failedCount", failedInfos.size());
		result.put("successIds", successIds);
		result.put("failedInfos", failedInfos);
		return result;
	}

	/**
	 * Returns the first failing reason, or null when the setting is valid. The checks run in order
	 * so each later check can rely on earlier fields being non-null; for example, equals on the
	 * assignor id only runs after the null check.
	 */
	private String validate(DelegateSettingInfo info) {
		if (info.getAssignorId() == null || info.getTrusteeId() == null) {
			return "assignor and trustee are required";
		}
		if (info.getAssignorId().equals(info.getTrusteeId())) {
			return "assignor and trustee must differ";
		}
		if (info.getStartTime() == null || info.getEndTime() == null) {
			return "start time and end time are required";
		}
		// The comparison is strict, so equal start and end times fail, e.g. 09:00 to 09:00 is
		// rejected.
		if (!info.getStartTime().before(info.getEndTime())) {
			return "start time must be before end time";
		}
		return null;
	}

}
