/*
 * Scene strategy for judging the participants of the next node. getPrecalculateInfo asks
 * PreComputorHelper for the next node's precomputed records. isAllowOpenWinow passes the list to
 * the configured IParticipantWay, which decides from the assignee counts.
 */
package kd.bos.workflow.engine.impl.participant.scene;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.participant.way.IParticipantWay;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
* 下一个节点的策略实现
*/
public class NextParticipantScene extends ParticipantSceneStrategy {
	
	public NextParticipantScene(IParticipantWay iParticipantWay) {
		super(iParticipantWay);
	}

	@Override
	public Boolean isAllowOpenWinow(Long procinstId, Long procdefId, String currentTaskId, DynamicObject dataEntity,
			CommandContext commandContext, List<IPreComputorRecordItem> filterPreComputorRecordItemList, Map<String, Object> customInfo) {
		// The decision depends only on the record list; the process, task, entity and context
		// arguments are not used here.
		return iParticipantWay.isAllowOpenWindow(filterPreComputorRecordItemList);
	}

	@Override
	public List<IPreComputorRecordItem> getPrecalculateInfo(Long procInstId, Long procdefId, String currentTaskId,
			DynamicObject dataEntity, CommandContext commandContext, List<IPreComputorRecordItem> filterPreComputorRecordItemList, Map<String, Object> customInfo) {
		// Looks up the records for the nodes after the current task, using the process instance,
		// definition, business entity and command context.
		Map<String, Object> afterPreComputorRecordItem = PreComputorHelper.getNextPreComputorRecordItem(procInstId, procdefId, dataEntity, commandContext, currentTaskId);
		// If the helper returns null or an empty map, the caller's list is kept. For example, the
		// initial empty list from ParticipantSceneContext comes back empty.
		if( afterPreComputorRecordItem != null && afterPreComputorRecordItem.size()>0 ){
			 // The value stored under VariableConstants.AFTERNODES is cast to a list of record
			 // items without a type check.
			 filterPreComputorRecordItemList=(List<IPreComputorRecordItem>)afterPreComputorRecordItem.get(VariableConstants.AFTERNODES);
		}
		return filterPreComputorRecordItemList;
	}

}
