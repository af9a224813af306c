package kd.bos.workflow.engine.management.batchsetting;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.cmd.management.CreateProcessInfoEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

/**
 * Helpers of the batch setting of process properties.
 */
public class BatchSettingUtil {

	/**
	 * Only static helpers; the private constructor keeps instances from being made.
	 */
	private BatchSettingUtil() {
	}

	/**
	 * The setter that changes the models of processes of the given scheme type. Default and custom
	 * schemes both keep their model as designer JSON in the resource, so one setter serves them.
	 */
	public static IPropertiesBatchSetter getPropertiesBatchSetter(String schemeType) {
		// schemeType is not read, so any value, null included, gets a new setter on each call.
		return new DefaultSchemePropertiesBatchSetter();
	}

	public static String getGeneralBatchSetBtnName() {
		return ResManager.loadKDString("批量设置通用属性", "BatchSettingUtil_1", "bos-wf-engine");
	}

	public static String getAdvancedBatchSetBtnName() {
		return ResManager.loadKDString("批量设置高级属性", "BatchSettingUtil_2", "bos-wf-engine");
	}

	/**
	 * The ids as an SQL IN list, for example "(1,2,3)".
	 */
	public static String getInCondition(List<Long> ids) {
		StringBuilder sb = new StringBuilder("(");
		// An empty list gives "()". A null list throws NullPointerException.
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			// Unboxing a null element throws NullPointerException; otherwise the text holds only
			// digits, minus signs and commas.
			sb.append(ids.get(i).longValue());
		}
		return sb.append(')').toString();
	}

	/**
	 * The batch setting data of a process definition (its process infos) may be removed once no
	 * instance of the definition (under the scheme, when one is given) is running any more.
	 */
	public static boolean isProcessInfoCanBeDeleted(CommandContext commandContext, Long procDefId, Long schemeId) {
		QFilter filter = new QFilter("processdefinitionid", "=", procDefId);
		// Without a scheme id, running instances under every scheme count.
		if (schemeId != null) {
			filter.and(new QFilter("schemeid", "=", schemeId));
		}
		// A single running instance is enough to keep the data.
		return commandContext.getExecutionEntityManager().getProcessInstanceCount(filter) == 0;
	}

	/**
	 * Records the batch setting data (process info) of a scheme from its designer JSON; the
	 * multi-language texts come from the scheme's stored resource.
	 */
	public static void createProcessInfo(CommandContext commandContext, DynamicConfigSchemeEntity scheme, String content) {
		ResourceEntity stored = commandContext.getResourceEntityManager().findById(scheme.getJsonResourceId());
		// The stored content is carried into a new resource, so setData below leaves the stored
		// entity's data untouched.
		ResourceEntity resource = new ResourceEntityImpl();
		// When the scheme has no stored resource, the new one has no content, only the given data.
		if (stored != null) {
			resource.setContent(stored.getContent());
		}
		resource.setData(content);
		new CreateProcessInfoEntityCmd(resource, scheme).execute(commandContext);
	}
}
