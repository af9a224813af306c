package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordEntity;

/**
 * The processes that refer to a base data record (for example a role), found in the reference
 * records; an empty list means the record is not referred to.
 */
public class ExistBaseDataRefCmd implements Command<List<BaseDataRefRecordEntity>>, Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private Long baseDataId;

	public ExistBaseDataRefCmd(String type, Long baseDataId) {
		this.type = type;
		this.baseDataId = baseDataId;
	}

	@Override
	public List<BaseDataRefRecordEntity> execute(CommandContext commandContext) {
		return commandContext.getBaseDataRefRecordManager().getExistBaseDataRefs(type, baseDataId);
	}
}
