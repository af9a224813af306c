package kd.bos.workflow.bpmn.model;

import java.util.Collection;

import kd.sdk.annotation.SdkPublic;

/**
 * Common interface for all containers of flow elements: e.g. process definitions and sub processes.
 */
@SdkPublic
public interface FlowElementsContainer {

  /**
   * Returns the element registered under elementId.
   */
  FlowElement getFlowElement(String elementId);

  Collection<FlowElement> getFlowElements();

  void addFlowElement(FlowElement element);
  
  /**
   * Kept separate from addFlowElement, as removeFlowElementFromMap is from removeFlowElement, so
   * an element can be put in or taken out of the map alone.
   */
  void addFlowElementToMap(FlowElement element);
  
  public void removeFlowElement(String flowElementId);
  
  public void removeFlowElementFromMap(String flowElementId);

  Artifact getArtifact(String artifactId);

  Collection<Artifact> getArtifacts();

  void addArtifact(Artifact artifact);

  void removeArtifact(String artifactId);

}
