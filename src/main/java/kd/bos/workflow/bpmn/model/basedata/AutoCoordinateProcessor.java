/*
 * Records the participants of an automatic-coordination base-data entry against a process
 * definition and a scheme. It does nothing for other kinds of base data, or when the participant
 * list is empty.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.List;

import kd.bos.workflow.bpmn.model.AutoCoordinate;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 参与者存储处理器（自动协调）
 */
public class AutoCoordinateProcessor implements IBaseDataProcessor {

	@Override
	public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
		IBaseData iBaseData = baseDataRecord.getBaseData();
		if (iBaseData instanceof AutoCoordinate) {
			List<ParticipantModelEntityImpl> participants = ((AutoCoordinate) iBaseData).getParticipant();
			// Skips the helper call when there are no participants to record.
			if(WfUtils.isEmptyForCollection(participants))
				return;
			BaseDataHelper.recordParticipants(participants, baseDataRecord,procDefId,schemeId);
		}
	}

}
