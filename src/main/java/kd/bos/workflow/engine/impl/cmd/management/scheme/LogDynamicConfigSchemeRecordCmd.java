/*
 * Turns the difference between a scheme model's new JSON and its previous JSON into modify-log
 * records and stores them. execute runs CompareVersionDifferenceCmd inline on the same command
 * context, passing the scheme and the ignored property set through unchanged. recordModelModifyLog
 * then inserts each resulting entity through the context's modify-log manager.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;

/**
 * 记录方案模型的修改日志
 *
 */

public class LogDynamicConfigSchemeRecordCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 5734755564613007111L;

	private DynamicConfigSchemeEntity scheme;

	private String modelJson;

	private String origModelJson;

	/**
	 * Handed as is to the comparison command.
	 */
	private Set<String> ignoredProps;

	public LogDynamicConfigSchemeRecordCmd(DynamicConfigSchemeEntity scheme, String modelJson, String origModelJson,
			Set<String> ignoredProps) {
		this.scheme = scheme;
		this.modelJson = modelJson;
		this.origModelJson = origModelJson;
		this.ignoredProps = ignoredProps;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// 根据最新json和上个版本的json的比对，生成日志
		CompareVersionDifferenceCmd compareCmd = new CompareVersionDifferenceCmd(modelJson, origModelJson, scheme,
				ignoredProps);
		// The comparison is executed directly rather than scheduled, so its log entities come back
		// here and share this command's context.
		List<ModelModifyLogEntity> entities = compareCmd.execute(commandContext);

		// 记录日志
		recordModelModifyLog(entities, commandContext);

		return null;
	}

	private void recordModelModifyLog(List<ModelModifyLogEntity> entities, CommandContext commandContext) {
		ModelModifyLogEntityManager manager = commandContext.getModifyLogEntityManager();
		// One insert per entity; an empty list writes nothing.
		for (ModelModifyLogEntity entity : entities) {
			manager.insert(entity);
		}
	}

}
