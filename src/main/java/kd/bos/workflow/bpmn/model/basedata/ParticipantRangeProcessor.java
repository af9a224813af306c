/*
 * Records both participant lists of a ParticipantRangeSettingModel, the allowed list and the
 * blacklist, through BaseDataHelper.recordParticipants.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.List;

import kd.bos.workflow.bpmn.model.ParticipantRangeSettingModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 参与人设置（参与人范围）
 */
public class ParticipantRangeProcessor implements IBaseDataProcessor{
    @Override
    public void process(BaseDataRecord baseDataRecord,Long procDefId, Long schemeId){
        IBaseData iBaseData = baseDataRecord.getBaseData();
        if (iBaseData instanceof ParticipantRangeSettingModel) {
            List<ParticipantModelEntityImpl> allowParticipants = ((ParticipantRangeSettingModel)iBaseData).getParticipantAllow();
            // Each list is checked on its own, so an empty allow list still lets a non-empty
            // blacklist be recorded. The two calls run in this order with the same record and ids.
            if (WfUtils.isNotEmptyForCollection(allowParticipants)) {
                BaseDataHelper.recordParticipants(allowParticipants, baseDataRecord,procDefId,schemeId);
            }
            List<ParticipantModelEntityImpl> blackListParticipants = ((ParticipantRangeSettingModel)iBaseData).getParticipantBlackList();
            // A blacklist that WfUtils reports empty is skipped.
            if(WfUtils.isNotEmptyForCollection(blackListParticipants)){
                BaseDataHelper.recordParticipants(blackListParticipants,baseDataRecord,procDefId,schemeId);
            }
        }
    }
}
