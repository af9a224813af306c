/*
 * Holds a whole workflow model: its processes, the pools that point at them, message flows,
 * signals, messages and the shape and edge positions keyed by element id. getProcess and
 * getMainProcess pick a process by matching each pool's processRef against process ids, ignoring
 * case. getFlowElement searches the processes in list order, and the graph walks build on it to
 * follow sequence flows breadth first. clone relinks the cloned flows to the cloned nodes, while
 * copy hands the key change to each element's own copy method and then rebuilds the processes'
 * element lookups. Message flows, signals and messages are shared by reference between a model and
 * its clones or copies.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 流程模型：流程（一个或多个，多池时每池一个）、池、消息、信号及图形位置
 */
public class BpmnModel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept in the order added; getFlowElement and getProcess search in this order, so when two
	 * processes hold the same id the earlier one wins.
	 */
	protected List<Process> processes = new ArrayList<Process>();
	/**
	 * A pool ties to a process only through its processRef, compared with the process id ignoring
	 * case.
	 */
	protected List<Pool> pools = new ArrayList<Pool>();
	/**
	 * Keyed by message flow id; adding one whose id is already present replaces the stored flow
	 * but keeps its place in the iteration order.
	 */
	protected Map<String, MessageFlow> messageFlowMap = new LinkedHashMap<String, MessageFlow>();
	protected Map<String, Signal> signalMap = new LinkedHashMap<String, Signal>();
	protected Map<String, Message> messageMap = new LinkedHashMap<String, Message>();
	/**
	 * Shape bounds keyed by element id; the bounds of the whole diagram are held in location
	 * instead.
	 */
	protected Map<String, GraphicInfo> locationMap = new LinkedHashMap<String, GraphicInfo>();
	/**
	 * Edge waypoints keyed like locationMap; a value may be a null list, which clone keeps as
	 * null.
	 */
	protected Map<String, List<GraphicInfo>> flowLocationMap = new LinkedHashMap<String, List<GraphicInfo>>();
	protected String targetNamespace;
	/**
	 * Position and size of the whole diagram, when the designer gave them.
	 */
	protected GraphicInfo location;
	/**
	 * True for a process that runs without people: its user tasks are passed at once.
	 */
	protected boolean autoFlow;
	/**
	 * clone shares this object with the clone, and copy does not carry it over, so a copied model
	 * starts with none.
	 */
	protected OrderedNodesInfo orderedNodesInfo;

	/**
	 * The process of the first pool, or the process outside any pool when there are no pools.
	 */
	public Process getMainProcess() {
		// Example: with pools P1 then P2, the process referenced by P1 is returned, even when that
		// process is not first in the processes list.
		if (!getPools().isEmpty()) {
			return getProcess(getPools().get(0).getId());
		} else {
			// With no pools every process counts as outside a pool, so this gives the first
			// process, or null when there are none.
			return getProcess(null);
		}
	}

	/**
	 * The process referenced by the pool of this id; with a null pool id, the first process that no
	 * pool references.
	 */
	public Process getProcess(String poolRef) {
		// Processes are tried in list order and the first that matches is returned; for each one,
		// all pools are scanned.
		for (Process process : processes) {
			boolean foundPool = false;
			for (Pool pool : pools) {
				// A pool with a null processRef references nothing and is passed over.
				if (pool.getProcessRef() != null && pool.getProcessRef().equalsIgnoreCase(process.getId())) {
					if (poolRef != null) {
						if (pool.getId().equalsIgnoreCase(poolRef)) {
							foundPool = true;
						}
					} else {
						// With a null poolRef, any pool referencing this process marks it as
						// pooled, which rules it out below.
						foundPool = true;
					}
				}
			}
			// Example: processes A and B with one pool on B: a null poolRef gives A, that pool's
			// id gives B, and an unknown pool id gives null.
			if (poolRef == null && !foundPool) {
				return process;
			} else if (poolRef != null && foundPool) {
				return process;
			}
		}
		return null;
	}

	public List<Process> getProcesses() {
		return processes;
	}

	public void addProcess(Process process) {
		processes.add(process);
	}

	/**
	 * Looks the element up in every process, sub processes included.
	 */
	public FlowElement getFlowElement(String id) {
		// Null when no process holds the id.
		FlowElement foundFlowElement = null;
		for (Process process : processes) {
			foundFlowElement = process.getFlowElement(id, true);
			if (foundFlowElement != null) {
				break;
			}
		}
		return foundFlowElement;
	}

	/**
	 * All nodes from which the node can be reached through sequence flows, nearest first; the node
	 * itself only when it lies on a loop.
	 */
	public List<FlowElement> getPreviousNodes(String nodeId) {
		return walk(nodeId, false);
	}

	public List<String> getPreviousNodeIds(String nodeId) {
		return toIds(getPreviousNodes(nodeId));
	}

	/**
	 * All nodes reached from the node through sequence flows, nearest first; the node itself only
	 * when it lies on a loop.
	 */
	public List<FlowElement> getFollowNodes(String nodeId) {
		return walk(nodeId, true);
	}

	public List<String> getFollowNodeIds(String nodeId) {
		return toIds(getFollowNodes(nodeId));
	}

	/**
	 * Breadth-first search over sequence flows, along outgoing flows when forward and incoming
	 * flows otherwise; each node reached is kept once, in the order first reached.
	 */
	private List<FlowElement> walk(String nodeId, boolean forward) {
		Set<FlowElement> found = new LinkedHashSet<FlowElement>();
		// An unknown id, or an element that is not a node such as a sequence flow, gives an empty
		// list.
		FlowElement start = getFlowElement(nodeId);
		if (!(start instanceof FlowNode)) {
			return new ArrayList<FlowElement>();
		}
		Deque<FlowNode> queue = new ArrayDeque<FlowNode>();
		// The start node is queued but not put in found, so it shows up in the result only when
		// some flow leads back to it.
		queue.add((FlowNode) start);
		while (!queue.isEmpty()) {
			FlowNode node = queue.poll();
			List<SequenceFlow> flows = forward ? node.getOutgoingFlows() : node.getIncomingFlows();
			for (SequenceFlow flow : flows) {
				// Neighbours are looked up by id across the whole model, not only in the node's
				// own container.
				FlowElement next = getFlowElement(forward ? flow.getTargetRef() : flow.getSourceRef());
				// found.add returns false for a node already seen, which drops duplicates and
				// keeps loops from being queued forever. Example: A→B→C→A, forward from A, gives
				// B, C, A.
				if (next instanceof FlowNode && found.add(next)) {
					queue.add((FlowNode) next);
				}
			}
		}
		return new ArrayList<FlowElement>(found);
	}

	/**
	 * Maps each element to its id in the given order; an empty input gives an empty list.
	 */
	private List<String> toIds(Collection<FlowElement> elements) {
		List<String> ids = new ArrayList<String>(elements.size());
		for (FlowElement element : elements) {
			ids.add(element.getId());
		}
		return ids;
	}

	public List<Pool> getPools() {
		return pools;
	}

	public void setPools(List<Pool> pools) {
		this.pools = pools;
	}

	public Map<String, MessageFlow> getMessageFlows() {
		return messageFlowMap;
	}

	public void addMessageFlow(MessageFlow messageFlow) {
		// A null message flow is ignored; one whose id is already present replaces the stored one.
		if (messageFlow != null) {
			messageFlowMap.put(messageFlow.getId(), messageFlow);
		}
	}

	public Collection<Signal> getSignals() {
		return signalMap.values();
	}

	public Signal getSignal(String id) {
		return signalMap.get(id);
	}

	public void addSignal(Signal signal) {
		if (signal != null) {
			signalMap.put(signal.getId(), signal);
		}
	}

	public Collection<Message> getMessages() {
		return messageMap.values();
	}

	public Message getMessage(String id) {
		return messageMap.get(id);
	}

	public void addMessage(Message message) {
		if (message != null) {
			messageMap.put(message.getId(), message);
		}
	}

	public boolean containsMessageId(String messageId) {
		return messageMap.containsKey(messageId);
	}

	public Map<String, GraphicInfo> getLocationMap() {
		return locationMap;
	}

	public GraphicInfo getGraphicInfo(String key) {
		return locationMap.get(key);
	}

	public void addGraphicInfo(String key, GraphicInfo graphicInfo) {
		locationMap.put(key, graphicInfo);
	}

	public Map<String, List<GraphicInfo>> getFlowLocationMap() {
		return flowLocationMap;
	}

	public List<GraphicInfo> getFlowLocationGraphicInfo(String key) {
		return flowLocationMap.get(key);
	}

	public void addFlowGraphicInfoList(String key, List<GraphicInfo> graphicInfoList) {
		flowLocationMap.put(key, graphicInfoList);
	}

	public void removeFlowGraphicInfoList(String key) {
		flowLocationMap.remove(key);
	}

	public GraphicInfo getLocation() {
		return location;
	}

	public void setLocation(GraphicInfo location) {
		this.location = location;
	}

	public boolean isAutoFlow() {
		return autoFlow;
	}

	public void setAutoFlow(boolean autoFlow) {
		this.autoFlow = autoFlow;
	}

	public OrderedNodesInfo getOrderedNodesInfo() {
		return orderedNodesInfo;
	}

	public void setOrderedNodesInfo(OrderedNodesInfo orderedNodesInfo) {
		this.orderedNodesInfo = orderedNodesInfo;
	}

	/**
	 * A copy of the model for a new model key: the processes are cloned and, in every id, number,
	 * attribute and reference, the old model key is replaced by the new one (see
	 * BaseElement.copy); the graphic positions are moved to the new ids.
	 */
	public BpmnModel copy(DuplicateModel duplicateModel) {
		// oldKey and newKey drive the rewrites of the process number and pool processRef and the
		// moving of positions; each element's own copy gets the same DuplicateModel.
		String oldKey = duplicateModel.getModelKeyOld();
		String newKey = duplicateModel.getModelKey();
		BpmnModel copy = new BpmnModel();
		copy.setTargetNamespace(targetNamespace);
		copy.setAutoFlow(autoFlow);
		if (location != null) {
			copy.setLocation(location.clone());
		}
		for (Process process : processes) {
			Process processCopy = process.clone();
			processCopy.copy(duplicateModel);
			// A null result from the replace keeps the number as cloned.
			String number = BpmnModelUtil.getCopyValueForReplace(processCopy.getNumber(), oldKey, newKey);
			if (number != null) {
				processCopy.setNumber(number);
			}
			// The element ids change here, so the process's lookup by id goes stale; the steps
			// below rebuild it.
			copyElements(processCopy.getFlowElementList(), duplicateModel);
			processCopy.setFlowElementMap(new LinkedHashMap<String, FlowElement>());
			// The elements are held in a separate list first, so the loop does not run over the
			// list that addFlowElement fills.
			List<FlowElement> elements = new ArrayList<FlowElement>(processCopy.getFlowElementList());
			processCopy.setFlowElementList(new ArrayList<FlowElement>());
			for (FlowElement element : elements) {
				processCopy.addFlowElement(element);
			}
			copy.addProcess(processCopy);
		}
		for (Pool pool : pools) {
			Pool poolCopy = pool.clone();
			poolCopy.copy(duplicateModel);
			// The processRef gets the same key replacement as the number, so the pool can still
			// name its copied process.
			String processRef = BpmnModelUtil.getCopyValueForReplace(poolCopy.getProcessRef(), oldKey, newKey);
			if (processRef != null) {
				poolCopy.setProcessRef(processRef);
			}
			copy.getPools().add(poolCopy);
		}
		// The new maps hold the same message flow, signal and message objects as this model.
		copy.messageFlowMap.putAll(messageFlowMap);
		copy.signalMap.putAll(signalMap);
		copy.messageMap.putAll(messageMap);
		// A null result from copyForMap leaves the copy with no shape positions; the same holds
		// for the edge waypoints below.
		Map<String, GraphicInfo> locations = BpmnModelUtil.copyForMap(oldKey, newKey, locationMap);
		if (locations != null) {
			copy.locationMap.putAll(locations);
		}
		Map<String, List<GraphicInfo>> flowLocations = BpmnModelUtil.copyForMap(oldKey, newKey, flowLocationMap);
		if (flowLocations != null) {
			copy.flowLocationMap.putAll(flowLocations);
		}
		return copy;
	}

	/**
	 * Recursive: each element is copied in place, together with the sequence flows on a node and
	 * everything inside a sub process.
	 */
	private void copyElements(Collection<FlowElement> elements, DuplicateModel duplicateModel) {
		for (FlowElement element : elements) {
			element.copy(duplicateModel);
			if (element instanceof FlowNode) {
				// The node's incoming and outgoing flows are copied as well, so the references
				// they hold follow the new key.
				for (SequenceFlow flow : ((FlowNode) element).getIncomingFlows()) {
					flow.copy(duplicateModel);
				}
				for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
					flow.copy(duplicateModel);
				}
			}
			if (element instanceof SubProcess) {
				SubProcess subProcess = (SubProcess) element;
				copyElements(subProcess.getFlowElementList(), duplicateModel);
				// The sub process lookup map is rebuilt from its list, because the child ids have
				// just changed.
				subProcess.setFlowElementMap(new LinkedHashMap<String, FlowElement>());
				for (FlowElement child : subProcess.getFlowElementList()) {
					subProcess.getFlowElementMap().put(child.getId(), child);
				}
			}
		}
	}

	/**
	 * A deep copy: the processes are cloned, and in each the flows are linked again to the cloned
	 * nodes (source, target, incoming and outgoing flows, boundary events).
	 */
	@Override
	public BpmnModel clone() {
		// Processes, pools and graphic infos are cloned; orderedNodesInfo, message flows, signals
		// and messages are shared with the clone.
		BpmnModel clone = new BpmnModel();
		clone.setTargetNamespace(targetNamespace);
		clone.setAutoFlow(autoFlow);
		clone.setOrderedNodesInfo(orderedNodesInfo);
		if (location != null) {
			clone.setLocation(location.clone());
		}
		for (Process process : processes) {
			Process processClone = process.clone();
			// relink rebuilds the node and flow links from the ids stored on flows and boundary
			// events, so the clone's flows and nodes point at each other and not at this model's
			// objects.
			relink(processClone, processClone.getFlowElements());
			clone.addProcess(processClone);
		}
		for (Pool pool : pools) {
			clone.getPools().add(pool.clone());
		}
		clone.messageFlowMap.putAll(messageFlowMap);
		clone.signalMap.putAll(signalMap);
		clone.messageMap.putAll(messageMap);
		for (Map.Entry<String, GraphicInfo> entry : locationMap.entrySet()) {
			// Null entries stay null; every other info is cloned one by one.
			clone.locationMap.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().clone());
		}
		for (Map.Entry<String, List<GraphicInfo>> entry : flowLocationMap.entrySet()) {
			List<GraphicInfo> infos = null;
			if (entry.getValue() != null) {
				infos = new ArrayList<GraphicInfo>(entry.getValue().size());
				for (GraphicInfo info : entry.getValue()) {
					infos.add(info.clone());
				}
			}
			clone.flowLocationMap.put(entry.getKey(), infos);
		}
		return clone;
	}

	/**
	 * Two passes over the same elements: the first empties every node's flow lists and every
	 * activity's boundary events, the second fills them again from each flow's sourceRef and
	 * targetRef and each event's attachedToRefId.
	 */
	private void relink(Process process, Collection<FlowElement> elements) {
		for (FlowElement element : elements) {
			if (element instanceof FlowNode) {
				((FlowNode) element).getIncomingFlows().clear();
				((FlowNode) element).getOutgoingFlows().clear();
			}
			if (element instanceof Activity) {
				((Activity) element).getBoundaryEvents().clear();
			}
		}
		for (FlowElement element : elements) {
			if (element instanceof SequenceFlow) {
				SequenceFlow flow = (SequenceFlow) element;
				// A ref that names no element leaves a null source or target on the flow, and no
				// node's list gains the flow.
				FlowElement source = process.getFlowElement(flow.getSourceRef(), true);
				FlowElement target = process.getFlowElement(flow.getTargetRef(), true);
				flow.setSourceFlowElement(source);
				flow.setTargetFlowElement(target);
				if (source instanceof FlowNode) {
					((FlowNode) source).getOutgoingFlows().add(flow);
				}
				if (target instanceof FlowNode) {
					((FlowNode) target).getIncomingFlows().add(flow);
				}
			} else if (element instanceof BoundaryEvent) {
				BoundaryEvent boundaryEvent = (BoundaryEvent) element;
				FlowElement attached = process.getFlowElement(boundaryEvent.getAttachedToRefId(), true);
				// An event attached to nothing, or to something that is not an activity, keeps its
				// attachedToRef as cloned and joins no activity's list.
				if (attached instanceof Activity) {
					boundaryEvent.setAttachedToRef((Activity) attached);
					((Activity) attached).getBoundaryEvents().add(boundaryEvent);
				}
			}
			// The sub process's children get the same two passes in this call, after the flows and
			// events at this level are linked.
			if (element instanceof SubProcess) {
				relink(process, ((SubProcess) element).getFlowElements());
			}
		}
	}

	public String getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
	}
}
