/*
 * Models an activity that is itself a container of flow elements, artifacts and data objects. Flow
 * elements are kept twice: flowElementList holds the direct children in insertion order, and
 * flowElementMap indexes them by id and also receives ids registered from nested containers.
 * addFlowElement keeps the two in step and sets each element's parent, while the list and map
 * setters replace a collection without that bookkeeping. clone rebuilds every collection from
 * cloned members.
 */
package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.converter.field.TransIgnore;

/**
 *	子流程 <br>
 *	内嵌子流程：自身又是流程元素的容器
 */
public class SubProcess extends Activity implements FlowElementsContainer {

	/**
	 * Jackson leaves this id index out; the same elements are also held in flowElementList.
	 */
	@JsonIgnore
	protected Map<String, FlowElement> flowElementMap = new LinkedHashMap<String, FlowElement>();
	protected List<FlowElement> flowElementList = new ArrayList<FlowElement>();
	protected List<Artifact> artifactList = new ArrayList<Artifact>();
	protected List<ValuedDataObject> dataObjects = new ArrayList<ValuedDataObject>();
	/**
	 * Id of the process definition the sub process runs, when it runs one of its own.
	 */
	protected String subProcessId;
	/**
	 * Process type of the sub process (the type of its macros).
	 */
	protected String subProcessType;

	public String getSubProcessId() {
		return subProcessId;
	}

	public void setSubProcessId(String subProcessId) {
		this.subProcessId = subProcessId;
	}

	public String getSubProcessType() {
		return subProcessType;
	}

	public void setSubProcessType(String subProcessType) {
		this.subProcessType = subProcessType;
	}

	@Override
	public FlowElement getFlowElement(String id) {
		FlowElement foundElement = null;
		// A null or empty id returns null without touching the map. Child subprocesses also
		// register their ids here, so an element of a nested subprocess is found as well, even
		// though getFlowElements lists only direct children.
		if (id != null && !id.isEmpty()) {
			foundElement = flowElementMap.get(id);
		}
		return foundElement;
	}

	@Override
	@TransIgnore
	public List<FlowElement> getFlowElements() {
		return flowElementList;
	}

	@Override
	public void addFlowElement(FlowElement element) {
		// The element joins the list even when its id is null or empty. addFlowElementToMap then
		// skips it, so getFlowElement and removeFlowElement cannot reach it by id.
		flowElementList.add(element);
		element.setParentContainer(this);
		addFlowElementToMap(element);
	}

	/**
	 * Registers the element under its id here and in every enclosing container, up to the process.
	 */
	@Override
	public void addFlowElementToMap(FlowElement element) {
		if (element != null && element.getId() != null && !element.getId().isEmpty()) {
			flowElementMap.put(element.getId(), element);
			// The recursion stops at the first container whose parent is null. An element added to
			// a subprocess nested inside another gets an entry in both of their maps before
			// reaching the outer container.
			if (getParentContainer() != null) {
				getParentContainer().addFlowElementToMap(element);
			}
		}
	}

	@Override
	public void removeFlowElement(String elementId) {
		FlowElement element = getFlowElement(elementId);
		if (element != null) {
			flowElementList.remove(element);
			flowElementMap.remove(elementId);
			// For an element added here, the parent container is this subprocess, so this clears
			// the same entry a second time. removeFlowElementFromMap touches only that one map and
			// does not walk up to enclosing containers.
			if (element.getParentContainer() != null) {
				element.getParentContainer().removeFlowElementFromMap(elementId);
			}
		}
	}

	@Override
	public void removeFlowElementFromMap(String elementId) {
		if (elementId != null && !elementId.isEmpty()) {
			flowElementMap.remove(elementId);
		}
	}

	@TransIgnore
	@JsonIgnore
	public Map<String, FlowElement> getFlowElementMap() {
		return flowElementMap;
	}

	public void setFlowElementMap(Map<String, FlowElement> flowElementMap) {
		this.flowElementMap = flowElementMap;
	}

	public List<FlowElement> getFlowElementList() {
		return flowElementList;
	}

	public void setFlowElementList(List<FlowElement> flowElementList) {
		this.flowElementList = flowElementList;
	}

	@Override
	public Artifact getArtifact(String id) {
		Artifact foundArtifact = null;
		for (Artifact artifact : artifactList) {
			// A linear scan returns the first artifact with an equal id, or null. The id must not
			// be null, since id.equals would throw a NullPointerException.
			if (id.equals(artifact.getId())) {
				foundArtifact = artifact;
				break;
			}
		}
		return foundArtifact;
	}

	@Override
	@TransIgnore
	public Collection<Artifact> getArtifacts() {
		return artifactList;
	}

	@Override
	public void addArtifact(Artifact artifact) {
		artifactList.add(artifact);
	}

	@Override
	public void removeArtifact(String artifactId) {
		Artifact artifact = getArtifact(artifactId);
		if (artifact != null) {
			artifactList.remove(artifact);
		}
	}

	public List<Artifact> getArtifactList() {
		return artifactList;
	}

	public void setArtifactList(List<Artifact> artifactList) {
		this.artifactList = artifactList;
	}

	public List<ValuedDataObject> getDataObjects() {
		return dataObjects;
	}

	public void setDataObjects(List<ValuedDataObject> dataObjects) {
		this.dataObjects = dataObjects;
	}

	@Override
	public SubProcess clone() {
		SubProcess clone = new SubProcess();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Data objects and artifacts are cloned; the flow elements are cloned too and registered in
	 * the copy.
	 */
	public void setValues(SubProcess otherElement) {
		super.setValues(otherElement);
		setSubProcessId(otherElement.getSubProcessId());
		setSubProcessType(otherElement.getSubProcessType());

		// Fresh collections replace the current ones, so the copy never shares a list or map with
		// the source. Each data object is cloned one by one.
		dataObjects = new ArrayList<ValuedDataObject>();
		if (otherElement.getDataObjects() != null && !otherElement.getDataObjects().isEmpty()) {
			for (ValuedDataObject dataObject : otherElement.getDataObjects()) {
				dataObjects.add(dataObject.clone());
			}
		}

		// The list and the map are both reset before cloning, so addFlowElement rebuilds them
		// together. Each cloned element gets this copy as its parent, and a cloned nested
		// subprocess clones its own elements the same way.
		flowElementList = new ArrayList<FlowElement>();
		flowElementMap = new LinkedHashMap<String, FlowElement>();
		if (otherElement.getFlowElements() != null && !otherElement.getFlowElements().isEmpty()) {
			for (FlowElement element : otherElement.getFlowElements()) {
				addFlowElement(element.clone());
			}
		}

		artifactList = new ArrayList<Artifact>();
		if (otherElement.getArtifacts() != null && !otherElement.getArtifacts().isEmpty()) {
			for (Artifact artifact : otherElement.getArtifacts()) {
				artifactList.add(artifact.clone());
			}
		}
	}
}
