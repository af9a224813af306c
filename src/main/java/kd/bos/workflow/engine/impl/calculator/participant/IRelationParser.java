/*
 * Empty marker type that ParticipantServiceFactory registers and returns parsers as.
 */
package kd.bos.workflow.engine.impl.calculator.participant;

public interface IRelationParser {}
