/*
 * Collects the distinct scheme ids of the process info records whose ids appear in the given list.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessInfoEntity;

/**
 * 获取配置ID
 *
 */
public class GetSchemeIdsByProcessInfoIdsCmd implements Command<Set<Long>> {

	private List<Long> ids;

	public GetSchemeIdsByProcessInfoIdsCmd(List<Long> ids) {
		this.ids = ids;
	}

	@Override
	public Set<Long> execute(CommandContext commandContext) {
		// A single "id in ids" filter is used, and only the schemeid field is requested, which is
		// all the loop reads.
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
		List<ProcessInfoEntity> infos = commandContext.getProcessInfoEntityManager().findByQueryFilters(filters,
				"schemeid", null);
		// Despite its name, this set holds scheme ids; several process infos sharing one scheme
		// add just one entry.
		Set<Long> procDefIds = new HashSet<Long>(infos.size());
		for (ProcessInfoEntity info : infos) {
			procDefIds.add(info.getSchemeId());
		}
		return procDefIds;
	}

}
