/*
 * Marker interface with no members, so implementers have nothing to supply.
 */
package kd.bos.workflow.engine.repository;

public interface DeploymentProperties {
}
