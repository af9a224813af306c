/*
 * Holds the "allow choosing next-node participants" configuration for one decision, and delegates
 * that decision to a scene strategy. The constructor copies the scene and way from an
 * AllowNextPersonSetting. It then has ParticipantSceneModelUtil pick the matching
 * ParticipantSceneStrategy. The precomputed record list starts empty, and both public computing
 * methods replace it with whatever the strategy's getPrecalculateInfo returns. getIsAllowOpenWinow
 * refreshes that list before asking the strategy for its answer, so the answer always uses the
 * list just computed.
 */
package kd.bos.workflow.engine.impl.participant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.participant.scene.ParticipantSceneStrategy;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
 * 参与人规则上下文
 */
public class ParticipantSceneContext {
	 
	 private String participantScene;
	 private String participantWay;
	 private String sceneNextNodeAssignValue;
	 private ParticipantSceneStrategy participantSceneStrategy;
	 /**
	  * Starts as an empty list and is passed to the strategy as the fallback. A strategy that
	  * finds nothing new returns it unchanged.
	  */
	 private List<IPreComputorRecordItem>    preComputorRecordItemList=new ArrayList<>();
	  
	 /**
	  * The setting's scene must be one that ParticipantSceneModelUtil recognizes; otherwise the
	  * strategy stays null and the two computing methods below cannot run.
	  */
	 public ParticipantSceneContext(AllowNextPersonSetting allowNextPersonSetting){
		 this.participantScene=allowNextPersonSetting.getAllowNextPersonScene(); 
		 // The assign value is only kept for the "assign" scene. For any other scene
		 // getSceneNextNodeAssignValue returns null.
		 if( "assign".equals(participantScene)) {
			 this.sceneNextNodeAssignValue=allowNextPersonSetting.getSceneNextNodeAssignValue();
		 }
		 this.participantWay=allowNextPersonSetting.getAllowNextPersonWayAssign();
		 this.participantSceneStrategy = ParticipantSceneModelUtil.getParticipantSceneInfo(participantScene, participantWay);
	 }
	 
	 /**
	  * Stores the strategy's result without asking whether a window should open. With
	  * NextParticipantScene the list becomes the next-node records when the helper finds any. With
	  * AfterParticipantScene the current list is returned as is.
	  */
	 public void setPreComputorRecordItemList(Long procInstId, Long procdefId, String nodeIdForCurrent,DynamicObject dataEntity, CommandContext commandContext, Map<String, Object> customInfo ) {
	    	
		List<IPreComputorRecordItem> preComputorRecordItemList = participantSceneStrategy.getPrecalculateInfo(procInstId, procdefId, nodeIdForCurrent, dataEntity, commandContext, this.preComputorRecordItemList, customInfo);
		this.preComputorRecordItemList=preComputorRecordItemList;
	 }
	 

	/**
	 * Recomputes the record list exactly as setPreComputorRecordItemList does, then evaluates it.
	 * The customInfo given here only reaches the precalculation step, because the decision call
	 * receives null instead.
	 */
	public Boolean getIsAllowOpenWinow(Long procInstId, Long procdefId,
			String currentTaskId, DynamicObject dataEntity, CommandContext commandContext, Map<String, Object> customInfo) {
		
		List<IPreComputorRecordItem> preComputorRecordItemList = participantSceneStrategy.getPrecalculateInfo(procInstId, procdefId, 
				currentTaskId, dataEntity, commandContext, this.preComputorRecordItemList, customInfo);
		this.preComputorRecordItemList=preComputorRecordItemList;
		return participantSceneStrategy.isAllowOpenWinow(procInstId, procdefId, currentTaskId, dataEntity, commandContext, this.preComputorRecordItemList, null);
		
	}


	public String getParticipantScene() {
		return participantScene;
	}


	public String getParticipantWay() {
		return participantWay;
	}


	public String getSceneNextNodeAssignValue() {
		return sceneNextNodeAssignValue;
	}


	public ParticipantSceneStrategy getPrticipantSceneStrategy() {
		return participantSceneStrategy;
	}


	public List<IPreComputorRecordItem> getPreComputorRecordItemList() {
		return preComputorRecordItemList;
	}
    
	
	 
	
}
