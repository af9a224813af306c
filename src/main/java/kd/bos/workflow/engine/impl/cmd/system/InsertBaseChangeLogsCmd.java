/*
 * Creates one change-log record for a base form from the constructor's values, inserts it through
 * the change-log entity manager and returns the inserted entity.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntity;

public class InsertBaseChangeLogsCmd implements Command<BaseChangeLogsEntity> {
	private Long baseFormId;
	private String type;
	private String op;
	private ILocaleString title;
	private ILocaleString detail;
	private String modifier;

	public InsertBaseChangeLogsCmd(Long baseFormId, String type, String op, ILocaleString title, ILocaleString detail,
			String modifier) {
		this.baseFormId = baseFormId;
		this.type = type;
		this.op = op;
		this.title = title;
		this.detail = detail;
		this.modifier = modifier;
	}

	@Override
	public BaseChangeLogsEntity execute(CommandContext commandContext) {
		BaseChangeLogsEntity entity = commandContext.getBaseChangeLogsEntityManager().create();
		entity.setBaseFormId(this.baseFormId);
		entity.setType(this.type);
		entity.setOp(this.op);
		// The title is cut by subILocaleString to 230, while the detail is kept whole.
		entity.setTitle(WfUtils.subILocaleString(this.title, 230));
		entity.setDetail(this.detail);
		// The show-detail field holds the detail cut to 1000, and the full text stays in the
		// detail field.
		entity.setShowDetail(WfUtils.subILocaleString(this.detail, 1000));
		entity.setModifier(this.modifier);

		// All fields are set before the insert, so the stored row carries the truncated title and
		// show-detail.
		commandContext.getBaseChangeLogsEntityManager().insert(entity);

		return entity;
	}

}
