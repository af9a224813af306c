/*
 * Turns the configured scene and window-opening way strings into strategy objects.
 * getParticipantSceneInfo picks the scene class and gets its way object from
 * getParticipantWayInfo, so the two methods always agree on the scene. Any scene other than the
 * two known constants yields null from both methods.
 */
package kd.bos.workflow.engine.impl.participant;

import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;
import kd.bos.workflow.engine.impl.participant.scene.AfterParticipantScene;
import kd.bos.workflow.engine.impl.participant.scene.NextParticipantScene;
import kd.bos.workflow.engine.impl.participant.scene.ParticipantSceneStrategy;
import kd.bos.workflow.engine.impl.participant.way.AfterNodeAllowParticipantWay;
import kd.bos.workflow.engine.impl.participant.way.AllowParticipantWay;
import kd.bos.workflow.engine.impl.participant.way.EmptyParticipantWay;
import kd.bos.workflow.engine.impl.participant.way.IParticipantWay;
import kd.bos.workflow.engine.impl.participant.way.MoreThanSingleParticipantWay;
import kd.bos.workflow.engine.impl.participant.way.NotSingleParticipantWay;

/**
 * 参与人规则模型
 */
public class ParticipantSceneModelUtil {
	 
	  /**
	   * 参与人规则模型   
       * 场景:下一个节点参与人数不只一个或为空的时候,打开工作流办理窗口;
       * 场景:下一个节点参与人数为0的时候,打开工作流办理窗口;
       * 场景:下一节点指定参与人，允许选下一节点参与人。弹出工作流办理窗口;
     * @param participantScene 参与人场景
     * @param participantWay 窗口打开方式
     * @return ParticipantSceneStrategy ParticipantSceneStrategy.isAllowOpenWinow 是否打开， ParticipantSceneStrategy.getiParticipantWay().isAllowOpenWindow  是否允许选
     */
	public static ParticipantSceneStrategy getParticipantSceneInfo(String participantScene, String participantWay){
		//下一节点参与人
		if(AllowNextPersonSetting.SCENENEXTNODEONLY.equals(participantScene)) {
			// For the next-node-only scene, the way string decides which assignee-count rule the
			// strategy later applies.
			return new NextParticipantScene(getParticipantWayInfo(participantScene,participantWay));
		//指定参与人
		}else if(AllowNextPersonSetting.SCENENEXTNODEASSIGN.equals(participantScene)) {
			return new AfterParticipantScene(getParticipantWayInfo(participantScene,participantWay));
		}
		// Unknown or null scenes produce no strategy, so callers must handle a null result.
		return null;
	} 
  
	  	  public static IParticipantWay getParticipantWayInfo(
	  	  		String participantSceneEnum,String participantWayEnum){
	  	  		// Java's switch on a String throws NullPointerException for null. The way must
	  	  		// therefore be non-null when the scene is next-node-only.
	  	  		if(AllowNextPersonSetting.SCENENEXTNODEONLY.equals(participantSceneEnum)) {
					// A way that matches none of the four cases leaves the switch. Execution then
					// reaches the null return below, so the scene would get a null way.
					switch (participantWayEnum) {
					case AllowNextPersonSetting.WAYASSIGNWHENALLOW:
						return new AllowParticipantWay();
					case AllowNextPersonSetting.WAYASSIGNWHENEMPTY:
						return new EmptyParticipantWay();
					case AllowNextPersonSetting.WAYASSIGNWHENMUL:
						return new MoreThanSingleParticipantWay();
					case AllowNextPersonSetting.WAYASSIGNMULTIOREMPTY:
						return new NotSingleParticipantWay();
					}
				}else if (AllowNextPersonSetting.SCENENEXTNODEASSIGN.equals(participantSceneEnum)) {
		    	  	// The assign scene ignores the way argument entirely, because its way object
		    	  	// always allows the window.
		    	  	return new AfterNodeAllowParticipantWay();
				}
			return null;
	  	  }
	
}
