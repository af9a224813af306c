/*
 * Way rule that always allows the window and ignores the record list.
 */
package kd.bos.workflow.engine.impl.participant.way;

import java.util.List;

import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
* 允许选择 策略实现
*/
public class AllowParticipantWay implements IParticipantWay {

	@Override
	public Boolean isAllowOpenWindow(List<IPreComputorRecordItem> iPreComputorRecordItemList) {
		return Boolean.TRUE;
	}
	
}
