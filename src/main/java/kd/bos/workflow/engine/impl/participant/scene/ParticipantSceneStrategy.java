/*
 * Base class for a scene strategy. Each subclass pairs a way to get precomputed participant
 * records with a rule that decides whether the handling window opens. The way object is set once
 * through the constructor, and subclasses read it directly.
 */
package kd.bos.workflow.engine.impl.participant.scene;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.participant.way.IParticipantWay;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
* 参与策略人的抽象类
*/
public abstract class ParticipantSceneStrategy {
	
    /**
     * May be null when ParticipantSceneModelUtil found no way for the configured string.
     */
    protected IParticipantWay  iParticipantWay;

    public IParticipantWay getiParticipantWay() {
		return iParticipantWay;
	}

	public ParticipantSceneStrategy (IParticipantWay iParticipantWay){
        this.iParticipantWay=iParticipantWay;
    }

    /**
     * Returns the list the caller should keep from now on. Implementations may return the given
     * list itself when they compute nothing new.
     */
    public abstract List<IPreComputorRecordItem> getPrecalculateInfo(Long procInstId, Long procdefId, String currentTaskId,
    		DynamicObject dataEntity, CommandContext commandContext, List<IPreComputorRecordItem> filterPreComputorRecordItemList, Map<String, Object> customInfo);
    
    /**
     * Returning TRUE means the workflow handling window should open so next-node participants can
     * be chosen.
     */
    public abstract Boolean isAllowOpenWinow(Long procinstId,Long procdefId, String currentTaskId,DynamicObject dataEntity,
    		CommandContext commandContext,List<IPreComputorRecordItem> filterPreComputorRecordItemList, Map<String, Object> customInfo);

}
