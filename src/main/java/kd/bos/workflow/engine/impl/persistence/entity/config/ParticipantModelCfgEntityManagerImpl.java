/*
 * Serves participant model configuration lookups by building filtered queries on the
 * wf_participantmodelconfig entity and passing them to AbstractEntityManager's find helpers, which
 * return ParticipantModelCfgEntityImpl instances.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;

public class ParticipantModelCfgEntityManagerImpl extends AbstractEntityManager<ParticipantModelCfgEntity>
        implements ParticipantModelCfgEntityManager {
    public ParticipantModelCfgEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public List<ParticipantModelCfgEntity> getExtendParticipantModelCfgs() {
        // Matches only rows whose type equals extend, so configurations with type default are
        // excluded.
        EntityQueryBuilder eb = createQueryBuilder().addFilter(ConfigConstants.TYPE, ConfigConstants.TYPE_EXTEND);
        return findByQueryBuilder(eb);
    }

    @Override
    public ParticipantModelCfgEntity getParticipantModelCfgEntityByCfgNumber(String cfgNumber) {
        EntityQueryBuilder eb = createQueryBuilder().addFilter(ConfigConstants.NUMBER, cfgNumber);
        // Filters on number equality using the argument as given, then hands the query to
        // findOneByCondition for a single result.
        return findOneByCondition(eb);
    }

    @Override
    public Class<? extends ParticipantModelCfgEntity> getManagedEntityClass() {
        return ParticipantModelCfgEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Expands to id,number,type,formid,name,parser,applicationid,applicationname,avatar: the
        // id plus all eight configuration fields.
        return "id," + ConfigConstants.NUMBER + ","
                + ConfigConstants.TYPE + ","
                + ConfigConstants.FORMID + ","
                + ConfigConstants.NAME + ","
                + ConfigConstants.PARSER + ","
                + ConfigConstants.APPLICATIONID + ","
                + ConfigConstants.APPLICATIONNAME + ","
                + ConfigConstants.AVATAR;
    }

    @Override
    public String getEntityName() {
        return "wf_participantmodelconfig";
    }
}
