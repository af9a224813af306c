/*
 * Detail record holding one form property id and its value.
 */
package kd.bos.workflow.engine.history;

public interface HistoricFormProperty extends HistoricDetail {

    String getPropertyId();

    String getPropertyValue();

}
