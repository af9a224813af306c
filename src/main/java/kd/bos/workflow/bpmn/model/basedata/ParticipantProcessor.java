/*
 * Records participant references for a ParticipatantModel by passing its participant list to
 * BaseDataHelper.recordParticipants; other base-data types are ignored.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.List;

import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 参与人(抄送、任务处理人、指定操作人)
 */
public class ParticipantProcessor implements IBaseDataProcessor{

    @Override
    public void process(BaseDataRecord baseDataRecord,Long procDefId, Long schemeId){
        IBaseData iBaseData = baseDataRecord.getBaseData();
        if (iBaseData instanceof ParticipatantModel) {
            List<ParticipantModelEntityImpl> participants = ((ParticipatantModel)iBaseData).getParticipant();
            // With no participants there is nothing to record, so the method returns before
            // calling the helper.
            if (WfUtils.isEmptyForCollection(participants)) {
                return;
            }

            BaseDataHelper.recordParticipants(participants, baseDataRecord,procDefId,schemeId);
        }
    }

}
