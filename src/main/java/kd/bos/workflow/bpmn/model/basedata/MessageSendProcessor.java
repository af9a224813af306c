/*
 * Records the participants who receive messages. For a MessageSendModel, the receiver list goes to
 * BaseDataHelper.recordParticipants with the process definition and scheme ids.
 */
package kd.bos.workflow.bpmn.model.basedata;

import java.util.List;

import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

/**
 * 消息发送
 */
public class MessageSendProcessor implements IBaseDataProcessor {

    @Override
    public void process(BaseDataRecord baseDataRecord,Long procDefId, Long schemeId){
        IBaseData iBaseData=baseDataRecord.getBaseData();
        if(iBaseData instanceof MessageSendModel){
            // Records whose base data is another type, or that have no receivers, get no
            // references.
            List<ParticipantModelEntityImpl> participants = ((MessageSendModel)iBaseData).getReceiver();
            if (WfUtils.isEmptyForCollection(participants)) {
                return;
            }

            BaseDataHelper.recordParticipants(participants, baseDataRecord,procDefId,schemeId);
        }
    }

}
