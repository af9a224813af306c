/*
 * Opens the window unless every next node has exactly one assignee.
 */
package kd.bos.workflow.engine.impl.participant.way;

import java.util.List;

import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
* 非唯一人 策略实现 多人或空时打开窗口
*/
public class NotSingleParticipantWay implements IParticipantWay {

	/**
	 * Only exactly one assignee moves the loop on; null, zero or two or more return TRUE. For [1,
	 * 1] the answer is FALSE, for [1, 3] it is TRUE, and an empty list gives FALSE.
	 */
	@Override
	public Boolean isAllowOpenWindow(List<IPreComputorRecordItem> iPreComputorRecordItemList) {
		for (IPreComputorRecordItem iPreComputorRecordItem : iPreComputorRecordItemList) {
			List<Long> assigneeList=iPreComputorRecordItem.getAssignee();
			if( assigneeList !=null &&  assigneeList.size() <= 1 &&  assigneeList.size()  != 0 ){
				continue;
			}
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
