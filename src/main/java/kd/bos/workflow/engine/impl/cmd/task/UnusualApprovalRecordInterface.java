/*
 * Declares the builders a special approval-record node type must supply. One turns a historic
 * activity instance into the record of a node still in progress. Two turn history data into a
 * record: the deprecated one from a query Row, the other from a comment entity. Each history
 * builder also takes a delegate-participant map keyed by string, which UnusualApprovalRecord's
 * constants do not read.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;

/**
 * Implemented by the UnusualApprovalRecord constants, one per special node type; a builder returns
 * null when no record applies.
 */
public interface UnusualApprovalRecordInterface {

    /**
     * 构建当前活动节点记录的抽象方法
     *
     * @param historicActivityInstanceEntity
     * @return
     */
    ApprovalRecordItem createCurrentApprovalRecord(HistoricActivityInstanceEntity historicActivityInstanceEntity);


    /**
     * 构建历史活动节点记录的抽象方法
     *
     * @param delegateParticipantMap
     * @return
     */
    @Deprecated
    ApprovalRecordItem createHistoryApprovalRecord(Row row, Map<String, HistoricIdentityLinkEntity> delegateParticipantMap);

    /**
     * 构建历史活动节点记录的抽象方法
     *
     * @param commentEntity
     * @param delegateParticipantMap
     * @return
     */
    ApprovalRecordItem createHistoryApprovalRecord(CommentEntity commentEntity,
                                                   Map<String, HistoricIdentityLinkEntity> delegateParticipantMap);
}
