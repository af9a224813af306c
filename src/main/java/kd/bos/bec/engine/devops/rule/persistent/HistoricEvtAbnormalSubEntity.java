/*
 * Marks an abnormal-subscription record kept in the history table; it adds no members of its own.
 */
package kd.bos.bec.engine.devops.rule.persistent;

public interface HistoricEvtAbnormalSubEntity extends EvtAbnormalSubEntity {

}
