/*
 * A single check that decides from precomputed next-node records whether the window opens.
 */
package kd.bos.workflow.engine.impl.participant.way;

import java.util.List;

import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
* 策略方式的接口
*/
public interface IParticipantWay {
	
	public  Boolean isAllowOpenWindow(List<IPreComputorRecordItem> iPreComputorRecordItemList);

}
