/*
 * Binds feedback history to entity "wf_hifeedback" and the HistoricFeedbackEntityImpl class; every
 * query, insert and update comes from AbstractEntityManager.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class HistoricFeedbackEntityManagerImpl extends AbstractEntityManager<HistoricFeedbackEntity> implements HistoricFeedbackEntityManager {

    public HistoricFeedbackEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends HistoricFeedbackEntity> getManagedEntityClass() {
        return HistoricFeedbackEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Columns loaded for each lookup; the names match the properties that
        // HistoricFeedbackEntityImpl reads.
        return "id,processInstanceId,businessKey,feedbackMsg,feedbackImg,feedbackAttach,creatorId,createDate,modifierId,modifyDate,processinstanceid";
    }

    @Override
    public String getEntityName() {
        return "wf_hifeedback";
    }

}
