package kd.bos.workflow.engine.management.batchsetting;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogImpl;

/**
 * Base of the batch setters: applies the settings of a range to every node of the model that the
 * batch setting matches, and records what changed as model modify logs.
 *
 * @param <T> the form of a model node the setter works on
 */
public abstract class AbstractPropertiesBatchSetter<T> implements IPropertiesBatchSetter {

	/**
	 * Applies the settings of the range (a node type, or "Diagram" for the process) to node, if the
	 * batch setting matches the node.
	 */
	protected void updateNodeProperties(T model, T node, ProcessInfoEntity info, String range,
			IBatchSettingProperties batchSetting) {
		List<BatchSettingProperty> settings = batchSetting.getBatchSettingProperties(range);
		// When the range has no settings, nothing changes and isMatched is never called.
		if (settings == null || settings.isEmpty() || !batchSetting.isMatched(node, info)) {
			return;
		}
		// The subclass does the writing; this overload only decides whether it runs.
		updateNodeProperties(model, node, settings);
	}

	protected abstract void updateNodeProperties(T model, T node, List<BatchSettingProperty> settings);

	/**
	 * Writes every setting into the properties, replacing the value held before.
	 */
	protected void updatePropertySetting(List<BatchSettingProperty> settings, JSONObject properties) {
		// A node without a properties object is left unchanged.
		if (properties == null) {
			return;
		}
		for (BatchSettingProperty setting : settings) {
			// A later setting for the same property overwrites an earlier one; stencilTypes are
			// not looked at here.
			properties.put(setting.getProperty(), setting.getValue());
		}
	}

	@Override
	public void recordBatchSettingLogs(CommandContext commandContext, ProcessInfoEntity processInfo, String before,
			String after) {
		IModelModifyLog modifyLog = new ModelModifyLogImpl(processInfo.getProcdefId(), processInfo.getSchemeId(),
				processInfo.getResourceId());
		// The log is keyed by the process definition, scheme and resource ids of processInfo.
		List<ModelModifyLogEntity> entities = getModelModifyLogEntities(commandContext, modifyLog, before, after);
		// null means there is nothing to record, the same as an empty list.
		if (entities == null) {
			return;
		}
		ModelModifyLogEntityManager manager = commandContext.getModelModifyLogEntityManager();
		for (ModelModifyLogEntity entity : entities) {
			// There is one insert per entity, in list order.
			manager.insert(entity);
		}
	}

	protected abstract List<ModelModifyLogEntity> getModelModifyLogEntities(CommandContext commandContext,
			IModelModifyLog modifyLog, String before, String after);
}
