/*
 * Copies the circulate relations of source bills onto their downstream target bills. targets maps
 * each source key to its target objects, and sources with empty lists are skipped. The command
 * indexes the relations that targets already have, then loads each source's relations and, for
 * every target of that source, creates a relation unless an equal one already exists.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.pojo.BusinessObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntityManager;

/**
 * 获取源单据所有的流程实例信息，将源单据创建的流程实例挂载到下游目标单据上
 * */
public class TryMountTargetBySrcBillCmd implements Command<Void> {

	/**
	 * Key is the source bill's business key; the value lists its downstream target objects.
	 */
	private Map<String, List<BusinessObject>> targets;

	public TryMountTargetBySrcBillCmd(Map<String, List<BusinessObject>> targets) {
		this.targets = targets;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		if (targets == null || targets.isEmpty()) {
			return null;
		}

		CirculateRelationEntityManager manager = commandContext.getCirculateRelationEntityManager();

		Set<String> tarIds = new HashSet<String>(targets.size());
		Set<String> srcIds = new HashSet<String>(targets.size());
		Set<Map.Entry<String, List<BusinessObject>>> set = targets.entrySet();
		List<BusinessObject> entrys;
		for (Map.Entry<String, List<BusinessObject>> bo : set) {
			entrys = bo.getValue();
			if (WfUtils.isEmptyForCollection(entrys)) {
				continue;
			}

			for (BusinessObject entry : entrys) {
				tarIds.add(entry.getBusinessKey());
			}

			// A source is queried only if it has at least one target.
			srcIds.add(bo.getKey());
		}

		List<CirculateRelationEntity> crs = manager.findCirculateRelationsByBusinessKeys(tarIds);

		Map<String, Boolean> tmp = new HashMap<String, Boolean>();
		if (crs != null && !crs.isEmpty()) {
			for (CirculateRelationEntity entity : crs) {
				// The index key is trace number, target key and source bill id joined without a
				// separator; for example, trace "T1", target "200" and source "100" give
				// "T1200100".
				tmp.put(String.format("%s%s%s", entity.getBizTraceNo(), entity.getBusinessKey(), entity.getSourceBillId()),
						Boolean.TRUE);
			}
		}

		List<CirculateRelationEntity> res = manager.findCirculateRelationsByBusinessKeys(srcIds);
		List<BusinessObject> bos;
		String key = null;

		for (CirculateRelationEntity src : res) {
			bos = targets.get(src.getBusinessKey());

			for (BusinessObject bo : bos) {
				// Built in the same order as the index key, with the source's business key in the
				// source-bill-id position, so an existing copy is found.
				key = String.format("%s%s%s", src.getBizTraceNo(), bo.getBusinessKey(), src.getBusinessKey());
				if (!tmp.containsKey(key)) {
					// New relations are not added to tmp, so only relations that existed before
					// this run count as duplicates.
					commandContext.getCirculateRelationEntityManager().createCirculateRelationEntity(src, bo);
				}
			}
		}
		return null;
	}
}
