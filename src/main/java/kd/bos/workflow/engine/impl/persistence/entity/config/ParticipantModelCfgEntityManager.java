/*
 * Entity manager for participant model configurations that adds two lookups: all extended
 * configurations, and one configuration by its number.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ParticipantModelCfgEntityManager extends EntityManager<ParticipantModelCfgEntity> {

    List<ParticipantModelCfgEntity> getExtendParticipantModelCfgs();

    ParticipantModelCfgEntity getParticipantModelCfgEntityByCfgNumber(String cfgNumber);
}
