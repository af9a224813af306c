/*
 * Opens the window when at least one next node has no assignee.
 */
package kd.bos.workflow.engine.impl.participant.way;

import java.util.List;

import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;

/**
* 如果一个节点是空的就打开窗口
*/
public class EmptyParticipantWay implements IParticipantWay {

	/**
	 * A null or empty assignee list counts as empty. For counts [2, 0] the answer is TRUE; for [1,
	 * 3] and for an empty record list it is FALSE.
	 */
	@Override
	public Boolean isAllowOpenWindow(List<IPreComputorRecordItem> iPreComputorRecordItemList) {
		for (IPreComputorRecordItem iPreComputorRecordItem : iPreComputorRecordItemList) {
			List<Long> assigneeList=iPreComputorRecordItem.getAssignee();
			if( assigneeList ==null ||  assigneeList.size() ==0 ){
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

}
