/*
 * Scene strategy for the case where participants are set through an assignment. It always opens
 * the handling window and does no precomputation of its own. Any record list passed in is returned
 * unchanged.
 */
package kd.bos.workflow.engine.impl.participant.scene;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.participant.way.IParticipantWay;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
* 指定参与人下一节点的策略实现
*/
public class AfterParticipantScene extends ParticipantSceneStrategy{

	public AfterParticipantScene(IParticipantWay iParticipantWay) {
		super(iParticipantWay);
	}

	/**
	 * Returns TRUE without looking at any argument or at the way object, so the window opens every
	 * time for this scene.
	 */
	@Override
	public Boolean isAllowOpenWinow(Long procinstId, Long procdefId, String currentTaskId, DynamicObject dataEntity,
			CommandContext commandContext, List<IPreComputorRecordItem> filterPreComputorRecordItemList, Map<String, Object> customInfo) {
		return Boolean.TRUE;
	}

	/**
	 * Makes no lookup: the caller's list comes straight back, so the list held in
	 * ParticipantSceneContext stays as it was.
	 */
	@Override
	public List<IPreComputorRecordItem> getPrecalculateInfo(Long procInstId, Long procdefId, String currentTaskId,
			DynamicObject dataEntity, CommandContext commandContext, List<IPreComputorRecordItem> filterPreComputorRecordItemList, Map<String, Object> customInfo) {
		return filterPreComputorRecordItemList;
	}

}
