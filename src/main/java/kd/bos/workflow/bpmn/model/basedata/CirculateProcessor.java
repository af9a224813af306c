/*
 * Records the roles among a circulation's participants: when the record's data is a Circulate with
 * a non-empty participant list, that list is passed to BaseDataHelper.recordParticipants; any
 * other data or an empty list is ignored.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.List;

import kd.bos.workflow.bpmn.model.Circulate;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

public class CirculateProcessor implements IBaseDataProcessor{

  @Override
  public void process(BaseDataRecord baseDataRecord, Long procDefId, Long schemeId) {
    IBaseData iBaseData = baseDataRecord.getBaseData();
    if(iBaseData instanceof Circulate){
      List<ParticipantModelEntityImpl> participants = ((Circulate) iBaseData).getParticipant();
      if (WfUtils.isEmptyForCollection(participants)) {
        return;
      }
      BaseDataHelper.recordParticipants(participants, baseDataRecord, procDefId, schemeId);
    }
  }
}
