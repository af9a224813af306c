/*
 * Stores delegation settings from an assignor to a trustee, writing each one as a live delegate
 * setting and as a matching history record, inside the caller's command context. execute builds
 * one live/history pair per entry row. setBasicInfo copies the values shared by all rows into both
 * records, and setMajorInfo adds the rule fields of that row according to scope. The live entity
 * is inserted through the delegate setting manager, and its id is then copied into the history
 * record as delegateId before that record is saved. With no entry rows, one pair holding only the
 * shared values is stored.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.HistoricDelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.HistoricDelegateSettingEntityImpl;

/**
 * All inputs are captured by the constructor and execute never changes them. Running the same
 * command twice therefore inserts a second, identical set of settings.
 */
public class BatchDelegationSettingsCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 7465062278868533056L;
	private DynamicObject assignor;
    private DynamicObject trustee;
	private String scope;
	private Date startTime;
	private Date endTime;
	private Boolean sendMsgToassignor;
	private Boolean receiveTodotTask;
	private DynamicObjectCollection entryEntityData;

	public BatchDelegationSettingsCmd(DynamicObject assignor,
			DynamicObject trustee, String scope, Date startTime, Date endTime,
			Boolean sendMsgToassignor, Boolean receiveTodotTask,
			DynamicObjectCollection entryEntityData) {
		this.assignor = assignor;
		this.trustee = trustee;
		this.scope = scope;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sendMsgToassignor = sendMsgToassignor;
		this.receiveTodotTask = receiveTodotTask;
		this.entryEntityData = entryEntityData;
	}

	/**
	 * Always returns null, as required for a Void command.
	 */
	@Override
	public Void execute(CommandContext commandContext) {
		DelegateSettingEntityManager delegateSettingEntityManager = commandContext
				.getDelegateSettingEntityManager();
		// A null collection and an empty collection both take the else branch, which still creates
		// exactly one setting.
		if (entryEntityData != null && !entryEntityData.isEmpty()) {
			for (DynamicObject dynamicObject : entryEntityData) {
				DelegateSettingEntity delegateSettingEntity = delegateSettingEntityManager
						.create();
				HistoricDelegateSettingEntity hiDelegate = new HistoricDelegateSettingEntityImpl();

				this.setBasicInfo(delegateSettingEntity, hiDelegate);

				this.setMajorInfo(delegateSettingEntity, dynamicObject,
						hiDelegate);

				// The history record's delegateId is read from the live entity only after this
				// insert. Keeping the insert ahead of setDelegateId ties each history row to its
				// stored setting.
				delegateSettingEntityManager.insert(delegateSettingEntity);

				hiDelegate.setDelegateId(delegateSettingEntity.getId());
				// The history record is saved by running SaveEntityCmd directly in the same
				// command context, not through the delegate setting manager.
				new SaveEntityCmd<HistoricDelegateSettingEntity>(hiDelegate)
						.execute(commandContext);
			}
		} else {
			DelegateSettingEntity delegateSettingEntity = delegateSettingEntityManager
					.create();
			HistoricDelegateSettingEntity hiDelegate = new HistoricDelegateSettingEntityImpl();
			this.setBasicInfo(delegateSettingEntity, hiDelegate);
			delegateSettingEntityManager.insert(delegateSettingEntity);
			
			hiDelegate.setDelegateId(delegateSettingEntity.getId());
			new SaveEntityCmd<HistoricDelegateSettingEntity>(hiDelegate)
					.execute(commandContext);
		}
		return null;
	}

	/**
	 * Copies per-row rule data into both records according to scope. For "2", it reads the bill_*
	 * rule fields and entrabillid. For "1", it reads the process rule fields, processdefinitionid,
	 * the node id and name, and islatestversion. Any other scope, null included, leaves both
	 * records with only the shared values.
	 */
	private void setMajorInfo(DelegateSettingEntity delegateSettingEntity, DynamicObject dynamicObject,
			HistoricDelegateSettingEntity hiDelegate) {
		if ("2".equals(scope)) {
			String delegateRule = dynamicObject.getString("bill_delegaterule");
			String delegateExpression = dynamicObject.getString("bill_delegateexpression");
			ILocaleString deleruleShowText = dynamicObject.getLocaleString("bill_deleruleshowtext");
			String entraBillId = dynamicObject.getString("entrabillid");
			delegateSettingEntity.setEntraBillId(entraBillId);
			hiDelegate.setEntraBillId(entraBillId);
			delegateSettingEntity.setDelegateRule(delegateRule);
			hiDelegate.setDelegateRule(delegateRule);
			delegateSettingEntity.setDelegateExpression(delegateExpression);
			hiDelegate.setDelegateExpression(delegateExpression);
			delegateSettingEntity.setDeleRuleShowText(deleruleShowText);
			hiDelegate.setDeleRuleShowText(deleruleShowText);
			
			// Only the live entity gets latestVersion, set to false for bill scope. The history
			// record never receives this flag.
			delegateSettingEntity.setLatestVersion(false);
		} else if ("1".equals(scope)) {
			String delegateRule = dynamicObject
					.getString("process_delegaterule");
			Long processDefinitionId = dynamicObject
					.getLong("processdefinitionid");
			ILocaleString deleRuleShowText = dynamicObject.getLocaleString("process_deleruleshowtext");
			String expression = dynamicObject
					.getString("proces_delegateexpression");
			String delegateNodeName = dynamicObject.getString("delegatenodename");
			String delegateNodeId = dynamicObject
					.getString("delegatenodeid");
			Boolean islatestversion = dynamicObject.getBoolean("islatestversion");
			
			// In process scope the flag comes from the row's islatestversion value, again on the
			// live entity only.
			delegateSettingEntity.setLatestVersion(islatestversion);
			delegateSettingEntity.setDelegateRule(delegateRule);
			hiDelegate.setDelegateRule(delegateRule);
			delegateSettingEntity.setProcessDefinitionId(processDefinitionId);
			hiDelegate.setProcessDefinitionId(processDefinitionId);
			delegateSettingEntity.setDelegateExpression(expression);
			hiDelegate.setDelegateExpression(expression);
			delegateSettingEntity.setDelegateNodeId(delegateNodeId);
			hiDelegate.setDelegateNodeId(delegateNodeId);
			delegateSettingEntity.setDeleRuleShowText(deleRuleShowText);
			hiDelegate.setDeleRuleShowText(deleRuleShowText);
			// Each record receives its own new LocaleString built from the same node name text.
			delegateSettingEntity.setDelegateNodeName(new LocaleString(delegateNodeName));
			hiDelegate.setDelegateNodeName(new LocaleString(delegateNodeName));
		}
	}

	/**
	 * Copies the constructor values into both records, so they differ only in what setMajorInfo
	 * adds. assignor and trustee must be non-null, because their "id" is read with getLong into a
	 * primitive long. Status starts as "0", and creator and modifier are both the current user
	 * taken from RequestContext.
	 */
	private void setBasicInfo(DelegateSettingEntity delegateSettingEntity,
			HistoricDelegateSettingEntity hiDelegate) {
		long assignorId = assignor.getLong("id");
		delegateSettingEntity.setAssignorId(assignorId);
		hiDelegate.setAssignorId(assignorId);
		long trusteeId = trustee.getLong("id");
		delegateSettingEntity.setTrusteeId(trusteeId);
		hiDelegate.setTrusteeId(trusteeId);
		delegateSettingEntity.setScope(scope);
		hiDelegate.setScope(scope);
		delegateSettingEntity.setStartTime(startTime);
		hiDelegate.setStartTime(startTime);
		delegateSettingEntity.setEndTime(endTime);
		hiDelegate.setEndTime(endTime);
		delegateSettingEntity.setSendMsgToAssignor(sendMsgToassignor);
		hiDelegate.setSendMsgToAssignor(sendMsgToassignor);
		delegateSettingEntity.setReceiveTodoTask(receiveTodotTask);
		hiDelegate.setReceiveTodoTask(receiveTodotTask);
		delegateSettingEntity.setEndTime(endTime);
		hiDelegate.setEndTime(endTime);
		delegateSettingEntity.setStatus("0");
		hiDelegate.setStatus("0");
		delegateSettingEntity.setCreatorId(RequestContext.get().getCurrUserId());
		hiDelegate.setCreatorId(RequestContext.get().getCurrUserId());
		delegateSettingEntity.setModifierId(RequestContext.get().getCurrUserId());
		hiDelegate.setModifierId(RequestContext.get().getCurrUserId());
		// Each date comes from its own System.currentTimeMillis call. The live and history create
		// and modify times can therefore differ by a few milliseconds.
		delegateSettingEntity.setCreateDate(new Date(System.currentTimeMillis()));
		hiDelegate.setCreateDate(new Date(System.currentTimeMillis()));
		delegateSettingEntity.setModifyDate(new Date(System.currentTimeMillis()));
		hiDelegate.setModifyDate(new Date(System.currentTimeMillis()));
	}

}
