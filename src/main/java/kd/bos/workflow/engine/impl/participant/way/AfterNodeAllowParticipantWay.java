/*
 * Way rule used with the assign scene: it always allows the window, whatever records it gets.
 */
package kd.bos.workflow.engine.impl.participant.way;

import java.util.List;

import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
*  指定人允许选择 策略实现
*/
public class AfterNodeAllowParticipantWay implements IParticipantWay {

	@Override
	public Boolean isAllowOpenWindow(List<IPreComputorRecordItem> iPreComputorRecordItemList) {
		return Boolean.TRUE;
	}

}
