/*
 * Manages wf_feedback rows as FeedbackEntityImpl objects on top of the generic entity manager. The
 * lookup by process instance id parses the string id and returns rows ordered by creation date.
 * Insert and delete first run the inherited operation and only then record the change with the
 * history manager, so a base call that throws leaves no history entry.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

/**
 * 反馈信息EntityManager
 */
public class FeedbackEntityManagerImpl extends AbstractEntityManager<FeedbackEntity> implements FeedbackEntityManager {
    public FeedbackEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends FeedbackEntity> getManagedEntityClass() {
        return FeedbackEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        return "id,processInstanceId,businessKey,feedbackMsg,feedbackImg,feedbackAttach,creatorId,createDate,modifierId,modifyDate";
    }

    @Override
    public String getEntityName() {
        return "wf_feedback";
    }


    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<FeedbackEntity> findFeedbacksByProcessInstanceId(String processInstanceId) {
        // An id that WfUtils.isNotEmpty rejects skips the query and yields a new empty list; a
        // non-numeric id such as "abc" makes Long.parseLong throw NumberFormatException.
        if (WfUtils.isNotEmpty(processInstanceId)) {
            EntityQueryBuilder<FeedbackEntity> eb = createQueryBuilder()
                    .addFilter("processInstanceId", Long.valueOf(Long.parseLong(processInstanceId)))
                    .orderBy("createDate");
            List<FeedbackEntity> entities = (List) findByQueryBuilder(eb);
            return entities;
        }
        return new ArrayList<FeedbackEntity>();
    }


    @Override
    public void insert(FeedbackEntity entity, boolean fireCreateEvent) {
        super.insert(entity, fireCreateEvent);
        // Runs after the base insert, so history is recorded only for an insert that returned
        // normally.
        getHistoryManager().recordFeedbackEntityCreated(entity);
    }

    @Override
    public void delete(Long id) {
        super.delete(id);
        getHistoryManager().recordFeedbackEntityDelete(id);
    }
}
