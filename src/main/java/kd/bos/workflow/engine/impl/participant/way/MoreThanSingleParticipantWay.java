/*
 * Opens the window when any next node has more than one assignee.
 */
package kd.bos.workflow.engine.impl.participant.way;

import java.util.List;

import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
* 多人允许选择 策略实现
*/
public class MoreThanSingleParticipantWay implements IParticipantWay {

	/**
	 * Null assignee lists are skipped. For counts [1, 0] the answer is FALSE; for [1, 2] it is
	 * TRUE at the second item.
	 */
	@Override
	public Boolean isAllowOpenWindow(List<IPreComputorRecordItem> iPreComputorRecordItemList) {
		for (IPreComputorRecordItem iPreComputorRecordItem : iPreComputorRecordItemList) {
			List<Long> assigneeList=iPreComputorRecordItem.getAssignee();
			if( assigneeList !=null &&  assigneeList.size() > 1){
				return  Boolean.TRUE;
			}
		}
		return  Boolean.FALSE;
	}

}
