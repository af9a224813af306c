/*
 * Holds one process definition: its elements in a list and in an id-keyed map, its artifacts, and
 * process-wide settings such as bill, start conditions, listeners, lanes, variables and macros.
 * Lookups try the map first and then go down into nested sub processes. From the sequence flows it
 * works out, on first request, how fork and join nodes pair up and which nodes lie on boundary
 * event branches. Those results are cached in transient fields and dropped when addFlowElement or
 * removeFlowElement changes the element set. clone deep-copies the elements, artifacts, listeners,
 * lanes, variables and data objects.
 */
package kd.bos.workflow.bpmn.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.converter.field.TransIgnore;
import kd.bos.workflow.bpmn.model.basedata.BaseDataRecord;
import kd.bos.workflow.bpmn.model.dynamicpartial.DynamicModelPartial;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

/**
 *	流程 <br>
 *	一个流程定义的全部流程元素，以及流程级的设置（单据、启动条件、监听、变量、宏……）
 */
public class Process extends BaseElement implements FlowElementsContainer, HasExecutionListeners {

	private static final long serialVersionUID = 1L;

	protected ILocaleString name;
	protected ILocaleString documentation;
	/**
	 * A new process can be run unless this is set to false.
	 */
	protected boolean executable = true;
	protected String version;
	protected boolean subProcess;
	protected String businessId;
	protected String resourceId;
	protected String processType;
	protected String processMode;
	protected boolean nextAssignee;
	protected String entraBill;
	protected String entraBillId;
	protected ILocaleString entraBillName;
	protected String flowRecordFormatter;
	protected Long orgUnitId;
	protected boolean autoAuditWhenSamePerson;
	protected AllowNextPersonSettingModel allowNextPersonSettingModel;
	protected boolean withdrawProcInAuditing;
	protected boolean suspendRemindSubmitter;
	protected String triggerMode;
	protected String startType;
	protected ConditionalRuleEntity startupcondrule;
	protected ConditionalRuleEntity closeCondition;
	protected List<StartItem> startItems = new ArrayList<StartItem>();
	protected List<EventStartItem> evtStartItems = new ArrayList<EventStartItem>();
	protected String bosVersion;
	protected AfterAuditModel afterAudit;
	protected List<BillExceptionOp> billExceptionOp = new ArrayList<BillExceptionOp>();
	protected List<ActivitiListener> executionListeners = new ArrayList<ActivitiListener>();
	protected List<EventListener> eventListeners = new ArrayList<EventListener>();
	protected List<Lane> lanes = new ArrayList<Lane>();
	protected List<Variable> variables = new ArrayList<Variable>();
	protected List<Macro> macros = new ArrayList<Macro>();
	protected List<ValuedDataObject> dataObjects = new ArrayList<ValuedDataObject>();
	/**
	 * The list holds every element in the order it was added, while flowElementMap indexes only
	 * those with a non-empty id. addFlowElement keeps the two in step. setFlowElementList and
	 * setFlowElementMap each replace one of them without touching the other.
	 */
	protected List<FlowElement> flowElementList = new ArrayList<FlowElement>();
	protected List<Artifact> artifactList = new ArrayList<Artifact>();
	@JsonIgnore
	protected Map<String, FlowElement> flowElementMap = new LinkedHashMap<String, FlowElement>();
	/**
	 * Cached by getInitialFlowElement. clearStructure does not reset it, so once it is found, only
	 * setInitialFlowElement replaces it.
	 */
	@JsonIgnore
	protected FlowElement initialFlowElement;
	@JsonIgnore
	protected Map<String, List<BaseDataRecord>> baseData = new LinkedHashMap<String, List<BaseDataRecord>>();
	@JsonIgnore
	protected Map<String, List<DynamicModelPartial>> dynamicModelPartial = new LinkedHashMap<String, List<DynamicModelPartial>>();

	/**
	 * Worked out from the flows on first use; see getForkJoinModels and getBoundaryNodes.
	 */
	@JsonIgnore
	protected transient Map<String, NodeForkJoinModel> forkJoinModels;
	/**
	 * Like forkJoinModels, these are filled by their getters on first use. Being transient, they
	 * are not serialized and are rebuilt the first time they are needed after deserialization.
	 */
	@JsonIgnore
	protected transient Map<String, List<FlowNode>> boundaryNodes;
	@JsonIgnore
	protected transient Set<String> nonBoundaryNodes;

	/**
	 * The name in the current language; the name is kept in every language.
	 */
	@Override
	public String getName() {
		return name == null ? null : name.getLocaleValue();
	}

	public void setName(ILocaleString name) {
		this.name = name;
	}

	public void setName(String name) {
		// A null name clears the field instead of wrapping null in a LocaleString.
		this.name = name == null ? null : new LocaleString(name);
	}

	/**
	 * The documentation in the current language.
	 */
	public String getDocumentation() {
		return documentation == null ? null : documentation.getLocaleValue();
	}

	public void setDocumentation(ILocaleString documentation) {
		this.documentation = documentation;
	}

	public boolean isExecutable() {
		return executable;
	}

	public void setExecutable(boolean executable) {
		this.executable = executable;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isSubProcess() {
		return subProcess;
	}

	public void setSubProcess(boolean subProcess) {
		this.subProcess = subProcess;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public String getProcessMode() {
		return processMode;
	}

	public void setProcessMode(String processMode) {
		this.processMode = processMode;
	}

	public boolean isNextAssignee() {
		return nextAssignee;
	}

	public void setNextAssignee(boolean nextAssignee) {
		this.nextAssignee = nextAssignee;
	}

	public String getEntraBill() {
		return entraBill;
	}

	public void setEntraBill(String entraBill) {
		this.entraBill = entraBill;
	}

	public String getEntraBillId() {
		return entraBillId;
	}

	public void setEntraBillId(String entraBillId) {
		this.entraBillId = entraBillId;
	}

	public ILocaleString getEntraBillName() {
		return entraBillName;
	}

	public void setEntraBillName(ILocaleString entraBillName) {
		this.entraBillName = entraBillName;
	}

	/**
	 * The name read from the designer is plain text in the current language.
	 */
	public void setEntraBillName(String entraBillName) {
		this.entraBillName = new LocaleString(entraBillName);
	}

	public String getFlowRecordFormatter() {
		return flowRecordFormatter;
	}

	public void setFlowRecordFormatter(String flowRecordFormatter) {
		this.flowRecordFormatter = flowRecordFormatter;
	}

	public Long getOrgUnitId() {
		return orgUnitId;
	}

	public void setOrgUnitId(Long orgUnitId) {
		this.orgUnitId = orgUnitId;
	}

	public boolean getAutoAuditWhenSamePerson() {
		return autoAuditWhenSamePerson;
	}

	public void setAutoAuditWhenSamePerson(boolean autoAuditWhenSamePerson) {
		this.autoAuditWhenSamePerson = autoAuditWhenSamePerson;
	}

	public AllowNextPersonSettingModel getAllowNextPersonSettingModel() {
		return allowNextPersonSettingModel;
	}

	public void setAllowNextPersonSettingModel(AllowNextPersonSettingModel allowNextPersonSettingModel) {
		this.allowNextPersonSettingModel = allowNextPersonSettingModel;
	}

	public boolean getWithdrawProcInAuditing() {
		return withdrawProcInAuditing;
	}

	public void setWithdrawProcInAuditing(boolean withdrawProcInAuditing) {
		this.withdrawProcInAuditing = withdrawProcInAuditing;
	}

	public boolean getSuspendRemindSubmitter() {
		return suspendRemindSubmitter;
	}

	public void setSuspendRemindSubmitter(boolean suspendRemindSubmitter) {
		this.suspendRemindSubmitter = suspendRemindSubmitter;
	}

	public String getTriggerMode() {
		return triggerMode;
	}

	public void setTriggerMode(String triggerMode) {
		this.triggerMode = triggerMode;
	}

	public String getStartType() {
		return startType;
	}

	public void setStartType(String startType) {
		this.startType = startType;
	}

	public ConditionalRuleEntity getStartupcondrule() {
		return startupcondrule;
	}

	public void setStartupcondrule(ConditionalRuleEntity startupcondrule) {
		this.startupcondrule = startupcondrule;
	}

	public ConditionalRuleEntity getCloseCondition() {
		return closeCondition;
	}

	public void setCloseCondition(ConditionalRuleEntity closeCondition) {
		this.closeCondition = closeCondition;
	}

	public List<StartItem> getStartItems() {
		return startItems;
	}

	public void setStartItems(List<StartItem> startItems) {
		this.startItems = startItems;
	}

	public List<EventStartItem> getEvtStartItems() {
		return evtStartItems;
	}

	public void setEvtStartItems(List<EventStartItem> evtStartItems) {
		this.evtStartItems = evtStartItems;
	}

	public String getBosVersion() {
		return bosVersion;
	}

	public void setBosVersion(String bosVersion) {
		this.bosVersion = bosVersion;
	}

	public AfterAuditModel getAfterAudit() {
		return afterAudit;
	}

	public void setAfterAudit(AfterAuditModel afterAudit) {
		this.afterAudit = afterAudit;
	}

	public List<BillExceptionOp> getBillExceptionOp() {
		return billExceptionOp;
	}

	public void setBillExceptionOp(List<BillExceptionOp> billExceptionOp) {
		this.billExceptionOp = billExceptionOp;
	}

	@Override
	public List<ActivitiListener> getExecutionListeners() {
		return executionListeners;
	}

	@Override
	public void setExecutionListeners(List<ActivitiListener> executionListeners) {
		this.executionListeners = executionListeners;
	}

	public List<EventListener> getEventListeners() {
		return eventListeners;
	}

	public void setEventListeners(List<EventListener> eventListeners) {
		this.eventListeners = eventListeners;
	}

	public List<Lane> getLanes() {
		return lanes;
	}

	public void setLanes(List<Lane> lanes) {
		this.lanes = lanes;
	}

	public List<Variable> getVariables() {
		return variables;
	}

	public void setVariables(List<Variable> variables) {
		this.variables = variables;
	}

	public List<Macro> getMacros() {
		return macros;
	}

	public void setMacros(List<Macro> macros) {
		this.macros = macros;
	}

	public List<ValuedDataObject> getDataObjects() {
		return dataObjects;
	}

	public void setDataObjects(List<ValuedDataObject> dataObjects) {
		this.dataObjects = dataObjects;
	}

	@TransIgnore
	@JsonIgnore
	public Map<String, List<BaseDataRecord>> getBaseData() {
		return baseData;
	}

	/**
	 * Records are grouped by the type of their base data (the key BaseDataHelper picks a processor by).
	 */
	public void addBaseDataRecord(BaseDataRecord baseDataRecord) {
		String type = baseDataRecord.getBaseData().getBaseDataType();
		// The first record of a type creates its list and later ones append to it. Records keep
		// their arrival order, and types keep the order in which their first record arrived.
		List<BaseDataRecord> records = baseData.get(type);
		if (records == null) {
			records = new ArrayList<BaseDataRecord>();
			baseData.put(type, records);
		}
		records.add(baseDataRecord);
	}

	@TransIgnore
	@JsonIgnore
	public Map<String, List<DynamicModelPartial>> getDynamicModelPartial() {
		return dynamicModelPartial;
	}

	/**
	 * Partials are grouped by the name of the property they set.
	 */
	public void addDynamicModelPartial(DynamicModelPartial partial) {
		// As with base data, the first partial for a property name creates the list, and the
		// LinkedHashMap keeps the groups in first-arrival order.
		List<DynamicModelPartial> partials = dynamicModelPartial.get(partial.getPartialPropertyName());
		if (partials == null) {
			partials = new ArrayList<DynamicModelPartial>();
			dynamicModelPartial.put(partial.getPartialPropertyName(), partials);
		}
		partials.add(partial);
	}

	/**
	 * The compensate boundary events, keyed by the id of the node each is attached to.
	 */
	@TransIgnore
	@JsonIgnore
	public Map<String, BoundaryEvent> getCompensateBoundaryAttachedNodes() {
		Map<String, BoundaryEvent> attachedNodes = new LinkedHashMap<String, BoundaryEvent>();
		// Every boundary event is checked, those in sub processes included, and it is kept if any
		// of its definitions is a compensate one; the break stops at the first such definition.
		// When two compensate boundary events sit on one node, the one found later replaces the
		// earlier, so each node maps to a single event.
		for (BoundaryEvent boundaryEvent : findFlowElementsOfType(BoundaryEvent.class)) {
			for (EventDefinition definition : boundaryEvent.getEventDefinitions()) {
				if (definition instanceof CompensateEventDefinition) {
					attachedNodes.put(boundaryEvent.getAttachedToRefId(), boundaryEvent);
					break;
				}
			}
		}
		return attachedNodes;
	}

	/**
	 * The compensate node of each node that has a compensate boundary event, keyed by the id of
	 * that node: the node the boundary event's first flow leads to.
	 */
	@TransIgnore
	@JsonIgnore
	public Map<String, FlowNode> getCompensateNodeAttachedNodes() {
		Map<String, FlowNode> attachedNodes = new LinkedHashMap<String, FlowNode>();
		for (Map.Entry<String, BoundaryEvent> entry : getCompensateBoundaryAttachedNodes().entrySet()) {
			List<SequenceFlow> outgoingFlows = entry.getValue().getOutgoingFlows();
			// A boundary event with no outgoing flows is left out. Only its first flow is
			// followed, and a target that is found at no depth, or is not a FlowNode, is skipped.
			if (outgoingFlows != null && !outgoingFlows.isEmpty()) {
				FlowElement target = getFlowElement(outgoingFlows.get(0).getTargetRef(), true);
				if (target instanceof FlowNode) {
					attachedNodes.put(entry.getKey(), (FlowNode) target);
				}
			}
		}
		return attachedNodes;
	}

	/**
	 * The first start event of the process, where a new instance begins.
	 */
	@TransIgnore
	@JsonIgnore
	public FlowElement getInitialFlowElement() {
		// Only the top-level list is scanned, in order, so a start event inside a sub process is
		// never picked. With no start event the result stays null, and each call scans the list
		// again.
		if (initialFlowElement == null) {
			for (FlowElement flowElement : flowElementList) {
				if (flowElement instanceof StartEvent) {
					initialFlowElement = flowElement;
					break;
				}
			}
		}
		return initialFlowElement;
	}

	public void setInitialFlowElement(FlowElement initialFlowElement) {
		this.initialFlowElement = initialFlowElement;
	}

	@Override
	public FlowElement getFlowElement(String flowElementId) {
		return getFlowElement(flowElementId, false);
	}

	/**
	 * With searchRecursive the element is looked for in the sub processes as well.
	 */
	public FlowElement getFlowElement(String flowElementId, boolean searchRecursive) {
		if (flowElementId == null) {
			return null;
		}
		// A hit in this process's own map wins. Otherwise sub processes are searched depth first
		// in list order, and the first match is returned.
		FlowElement element = flowElementMap.get(flowElementId);
		if (element == null && searchRecursive) {
			for (FlowElement flowElement : flowElementList) {
				if (flowElement instanceof SubProcess) {
					element = findFlowElementInSubProcess(flowElementId, (SubProcess) flowElement);
					if (element != null) {
						break;
					}
				}
			}
		}
		return element;
	}

	private FlowElement findFlowElementInSubProcess(String flowElementId, SubProcess subProcess) {
		// The sub process is asked first, then its own sub processes in order. The result is null
		// when no level holds the id.
		FlowElement element = subProcess.getFlowElement(flowElementId);
		if (element == null) {
			for (FlowElement flowElement : subProcess.getFlowElements()) {
				if (flowElement instanceof SubProcess) {
					element = findFlowElementInSubProcess(flowElementId, (SubProcess) flowElement);
					if (element != null) {
						break;
					}
				}
			}
		}
		return element;
	}

	@Override
	@TransIgnore
	public List<FlowElement> getFlowElements() {
		return flowElementList;
	}

	public List<FlowElement> getFlowElementList() {
		return flowElementList;
	}

	public void setFlowElementList(List<FlowElement> flowElementList) {
		this.flowElementList = flowElementList;
	}

	@TransIgnore
	@JsonIgnore
	public Map<String, FlowElement> getFlowElementMap() {
		return flowElementMap;
	}

	public void setFlowElementMap(Map<String, FlowElement> flowElementMap) {
		this.flowElementMap = flowElementMap;
	}

	@Override
	public void addFlowElement(FlowElement element) {
		// The element is appended and given this process as its container, then indexed by id when
		// it has one, and the cached fork, join and boundary results are dropped so the next query
		// sees it. An element with an id already present is appended again and replaces the
		// earlier one in the map only.
		flowElementList.add(element);
		element.setParentContainer(this);
		addFlowElementToMap(element);
		clearStructure();
	}

	@Override
	public void addFlowElementToMap(FlowElement element) {
		// An element without an id, or with an empty id, is not indexed, so getFlowElement cannot
		// find it and removeFlowElement cannot remove it.
		if (element != null && element.getId() != null && !element.getId().isEmpty()) {
			flowElementMap.put(element.getId(), element);
		}
	}

	@Override
	public void removeFlowElement(String elementId) {
		// The element is found through the map, so only indexed elements can be removed. An
		// unknown id changes nothing and keeps the caches.
		FlowElement element = flowElementMap.get(elementId);
		if (element != null) {
			flowElementList.remove(element);
			flowElementMap.remove(element.getId());
			clearStructure();
		}
	}

	@Override
	public void removeFlowElementFromMap(String elementId) {
		// Only the map changes here. The element stays in the list and the cached structures are
		// kept.
		if (elementId != null && !elementId.isEmpty()) {
			flowElementMap.remove(elementId);
		}
	}

	/**
	 * All elements of the given type, sub processes included.
	 */
	public <FlowElementType extends FlowElement> List<FlowElementType> findFlowElementsOfType(Class<FlowElementType> type) {
		return findFlowElementsOfType(type, true);
	}

	@SuppressWarnings("unchecked")
	public <FlowElementType extends FlowElement> List<FlowElementType> findFlowElementsOfType(Class<FlowElementType> type, boolean goIntoSubprocesses) {
		// The walk is pre-order: each element is tested before the contents of a sub process are
		// added, so a matching sub process comes before the elements inside it.
		List<FlowElementType> foundFlowElements = new ArrayList<FlowElementType>();
		for (FlowElement flowElement : this.getFlowElements()) {
			if (type.isInstance(flowElement)) {
				foundFlowElements.add((FlowElementType) flowElement);
			}
			if (goIntoSubprocesses && flowElement instanceof SubProcess) {
				foundFlowElements.addAll(findFlowElementsInSubProcessOfType((SubProcess) flowElement, type, true));
			}
		}
		return foundFlowElements;
	}

	@SuppressWarnings("unchecked")
	public <FlowElementType extends FlowElement> List<FlowElementType> findFlowElementsInSubProcessOfType(SubProcess subProcess, Class<FlowElementType> type, boolean goIntoSubprocesses) {
		List<FlowElementType> foundFlowElements = new ArrayList<FlowElementType>();
		for (FlowElement flowElement : subProcess.getFlowElements()) {
			if (type.isInstance(flowElement)) {
				foundFlowElements.add((FlowElementType) flowElement);
			}
			if (goIntoSubprocesses && flowElement instanceof SubProcess) {
				foundFlowElements.addAll(findFlowElementsInSubProcessOfType((SubProcess) flowElement, type, true));
			}
		}
		return foundFlowElements;
	}

	/**
	 * The element of the given type with the given id, or null.
	 */
	public <FlowElementType extends FlowElement> FlowElementType findFlowElementsOfTypeAndId(Class<FlowElementType> type, String id, boolean goIntoSubprocesses) {
		// The result is the first element in pre-order walk order whose id equals id. A null id
		// never matches, since only non-null element ids are compared.
		for (FlowElementType element : findFlowElementsOfType(type, goIntoSubprocesses)) {
			if (element.getId() != null && element.getId().equals(id)) {
				return element;
			}
		}
		return null;
	}

	@Override
	public Artifact getArtifact(String id) {
		// id must not be null, because equals is called on it. Artifacts are searched in list
		// order and the first with that id is returned.
		Artifact foundArtifact = null;
		for (Artifact artifact : artifactList) {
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
		// Artifacts live only in this list, so getArtifact is a linear scan and the same id may be
		// added twice.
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

	/**
	 * Dropping these makes the next call to getForkJoinModels, getBoundaryNodes or
	 * getNonBoundaryNodes rebuild its result. initialFlowElement is not reset here.
	 */
	private void clearStructure() {
		forkJoinModels = null;
		boundaryNodes = null;
		nonBoundaryNodes = null;
	}

	/**
	 * Fork and join structure of the nodes, keyed by node id. Walking the flows from the start
	 * event, a node whose fork flag is set opens a fork and the next node whose join flag is set
	 * closes the innermost open fork; the two are paired. The fork structure of a node is the
	 * path of the forks around it, "$" + fork id for each, so the nodes inside fork F are those
	 * whose structure starts with the structure of F plus "$". Fork and join are outside their
	 * own pair. Nodes on boundary event branches are walked after the main path.
	 *
	 * @throws IllegalStateException when forks and joins do not pair up
	 */
	@TransIgnore
	@JsonIgnore
	public Map<String, NodeForkJoinModel> getForkJoinModels() {
		if (forkJoinModels == null) {
			Map<String, NodeForkJoinModel> models = new LinkedHashMap<String, NodeForkJoinModel>();
			Map<String, LinkedList<String>> stacks = new HashMap<String, LinkedList<String>>();
			Map<String, String> pairJoins = new HashMap<String, String>();
			Deque<FlowNode> queue = new ArrayDeque<FlowNode>();
			// Worked example: S -> F (fork) -> A and B -> J (join) -> E. S and F get the stack []
			// and A and B get [F]. The first flow into J pops F and records F -> J, the second
			// finds F -> J again and agrees, and J and E get []. The resulting structures are ""
			// for S, F, J and E, and "$F" for A and B.
			FlowElement initial = getInitialFlowElement();
			// Without a start event that is a FlowNode, the main walk does nothing and only the
			// boundary branches are walked.
			if (initial instanceof FlowNode) {
				stacks.put(initial.getId(), new LinkedList<String>());
				queue.add((FlowNode) initial);
			}
			walkForkJoin(queue, stacks, pairJoins);
			// Only top-level boundary events are taken. Each one not reached yet starts with an
			// empty stack, so forks opened on the main path do not count around its branch.
			for (BoundaryEvent boundaryEvent : findFlowElementsOfType(BoundaryEvent.class, false)) {
				if (!stacks.containsKey(boundaryEvent.getId())) {
					stacks.put(boundaryEvent.getId(), new LinkedList<String>());
					queue.add(boundaryEvent);
					walkForkJoin(queue, stacks, pairJoins);
				}
			}
			// Models are built in the iteration order of the stacks HashMap, not in walk order.
			for (Map.Entry<String, LinkedList<String>> entry : stacks.entrySet()) {
				String nodeId = entry.getKey();
				LinkedList<String> stack = entry.getValue();
				NodeForkJoinModel model = new NodeForkJoinModel();
				model.setNodeId(nodeId);
				StringBuilder structure = new StringBuilder();
				for (String forkId : stack) {
					structure.append('$').append(forkId);
				}
				model.setForkStructure(structure.toString());
				// latestForkNode is the innermost open fork and latestJoinNode is its paired join,
				// which is null when that fork never reached a join.
				if (!stack.isEmpty()) {
					model.setLatestForkNode(stack.getLast());
					model.setLatestJoinNode(pairJoins.get(stack.getLast()));
				}
				if (pairJoins.containsKey(nodeId)) {
					model.setForkNode(true);
					model.setPairJoinNodeId(pairJoins.get(nodeId));
				}
				// All pairs are scanned to find the fork whose join is this node. If two forks
				// record the same join, the fork seen last in the HashMap's order is kept.
				for (Map.Entry<String, String> pair : pairJoins.entrySet()) {
					if (nodeId.equals(pair.getValue())) {
						model.setJoinNode(true);
						model.setPairForkNodeId(pair.getKey());
					}
				}
				models.put(nodeId, model);
			}
			// The cache is assigned only after every model is built, so if an
			// IllegalStateException is thrown it stays null and the next call walks again.
			forkJoinModels = models;
		}
		return forkJoinModels;
	}

	/**
	 * stacks holds, for each node reached, the open forks around it; the stack a node's outgoing
	 * flows carry is its own, with the node pushed when it forks.
	 */
	private void walkForkJoin(Deque<FlowNode> queue, Map<String, LinkedList<String>> stacks, Map<String, String> pairJoins) {
		while (!queue.isEmpty()) {
			FlowNode node = queue.poll();
			// The node's stack is copied so that pushing the node's own id when it forks leaves
			// the stack recorded for the node unchanged; this is why a fork lies outside its own
			// pair.
			LinkedList<String> outStack = new LinkedList<String>(stacks.get(node.getId()));
			if (Boolean.TRUE.equals(node.getFork())) {
				outStack.addLast(node.getId());
			}
			for (SequenceFlow flow : node.getOutgoingFlows()) {
				// Targets are found at any depth. Flows to missing ids or to elements that are not
				// nodes are skipped.
				FlowElement target = getFlowElement(flow.getTargetRef(), true);
				if (!(target instanceof FlowNode)) {
					continue;
				}
				// Each target gets its own copy, so popping at a join on one branch does not
				// change the stack handed to a sibling branch.
				LinkedList<String> targetStack = new LinkedList<String>(outStack);
				if (Boolean.TRUE.equals(((FlowNode) target).getJoin())) {
					// This check runs on every arrival at a join, before the test for nodes
					// already seen. A join with no open fork above it throws, and a fork that
					// reaches a second, different join throws as well.
					if (targetStack.isEmpty()) {
						throw new IllegalStateException("join node " + target.getId() + " has no fork before it");
					}
					String forkId = targetStack.removeLast();
					String pairJoin = pairJoins.get(forkId);
					if (pairJoin == null) {
						pairJoins.put(forkId, target.getId());
					} else if (!pairJoin.equals(target.getId())) {
						throw new IllegalStateException("fork node " + forkId + " meets two join nodes: " + pairJoin + ", " + target.getId());
					}
				}
				// Only the first arrival records a node's stack and queues it. Breadth-first order
				// therefore decides whose stack a node keeps, and loops stop at nodes already
				// seen.
				if (!stacks.containsKey(target.getId())) {
					stacks.put(target.getId(), targetStack);
					queue.add((FlowNode) target);
				}
			}
		}
	}

	/**
	 * For each join node, the incoming flows whose source lies inside its paired fork; forks and
	 * joins that do not pair up throw as in getForkJoinModels.
	 */
	@TransIgnore
	@JsonIgnore
	public Map<String, List<String>> getNodeAffectJoinNodeComeFlow() {
		// The cached models are reused or built here, so this method can throw the same
		// IllegalStateException.
		Map<String, NodeForkJoinModel> models = getForkJoinModels();
		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		for (NodeForkJoinModel model : models.values()) {
			if (!model.isJoinNode()) {
				continue;
			}
			FlowElement joinNode = getFlowElement(model.getNodeId(), true);
			// forkPath is the fork's own structure followed by "$" and its id, the prefix every
			// node inside that fork carries. In the example, F has structure "", so forkPath is
			// "$F", and the flows from A and B, both "$F", are kept.
			String forkPath = models.get(model.getPairForkNodeId()).getForkStructure() + "$" + model.getPairForkNodeId();
			List<String> flows = new ArrayList<String>();
			for (SequenceFlow flow : ((FlowNode) joinNode).getIncomingFlows()) {
				NodeForkJoinModel source = models.get(flow.getSourceRef());
				// A flow coming straight from the fork also counts. Sources the walk never reached
				// have no model and are skipped.
				if (source != null && (source.getForkStructure().startsWith(forkPath) || model.getPairForkNodeId().equals(flow.getSourceRef()))) {
					flows.add(flow.getId());
				}
			}
			result.put(model.getNodeId(), flows);
		}
		return result;
	}

	/**
	 * The nodes on the branch of each boundary event, keyed by the boundary event id: those
	 * reached from the boundary event that are not on the main path from the start event.
	 */
	@TransIgnore
	@JsonIgnore
	public Map<String, List<FlowNode>> getBoundaryNodes() {
		if (boundaryNodes == null) {
			// The main path is computed once and shared by every boundary event in the loop.
			Set<String> mainNodes = getNonBoundaryNodes();
			Map<String, List<FlowNode>> nodes = new LinkedHashMap<String, List<FlowNode>>();
			// Only top-level boundary events are listed, and each gets an entry even when its
			// branch is empty.
			for (BoundaryEvent boundaryEvent : findFlowElementsOfType(BoundaryEvent.class, false)) {
				List<FlowNode> branch = new ArrayList<FlowNode>();
				for (FlowNode node : reachableNodes(boundaryEvent)) {
					// The boundary event itself is dropped, as is any node the start event also
					// reaches, so a branch that rejoins the main path ends where it meets it. A
					// node reachable from two boundary events is listed under both.
					if (!mainNodes.contains(node.getId()) && node != boundaryEvent) {
						branch.add(node);
					}
				}
				nodes.put(boundaryEvent.getId(), branch);
			}
			boundaryNodes = nodes;
		}
		return boundaryNodes;
	}

	/**
	 * Ids of the nodes on the main path, reached from the start event.
	 */
	@TransIgnore
	@JsonIgnore
	public Set<String> getNonBoundaryNodes() {
		if (nonBoundaryNodes == null) {
			Set<String> ids = new LinkedHashSet<String>();
			FlowElement initial = getInitialFlowElement();
			// If there is no start event that is a FlowNode, the set stays empty.
			if (initial instanceof FlowNode) {
				for (FlowNode node : reachableNodes((FlowNode) initial)) {
					ids.add(node.getId());
				}
			}
			nonBoundaryNodes = ids;
		}
		return nonBoundaryNodes;
	}

	/**
	 * The boundary event whose branch holds the node, or null for a node on the main path.
	 */
	public String getBoundaryEventId(String nodeId) {
		// Boundary events are checked in map order, so a node on two branches reports the first
		// one.
		for (Map.Entry<String, List<FlowNode>> entry : getBoundaryNodes().entrySet()) {
			for (FlowNode node : entry.getValue()) {
				if (node.getId().equals(nodeId)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * A breadth-first walk over outgoing flows, with the start node included. visited is keyed by
	 * id and filled when a node is queued, so each node appears once and cycles end.
	 */
	private List<FlowNode> reachableNodes(FlowNode start) {
		List<FlowNode> result = new ArrayList<FlowNode>();
		Set<String> visited = new HashSet<String>();
		Deque<FlowNode> queue = new ArrayDeque<FlowNode>();
		queue.add(start);
		visited.add(start.getId());
		while (!queue.isEmpty()) {
			FlowNode node = queue.poll();
			result.add(node);
			for (SequenceFlow flow : node.getOutgoingFlows()) {
				FlowElement target = getFlowElement(flow.getTargetRef(), true);
				if (target instanceof FlowNode && visited.add(target.getId())) {
					queue.add((FlowNode) target);
				}
			}
		}
		return result;
	}

	@Override
	public Process clone() {
		Process clone = new Process();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Copies the process settings and clones its elements, listeners, lanes, variables and data
	 * objects; macros are shared.
	 */
	public void setValues(Process otherElement) {
		super.setValues(otherElement);
		cloneBasicProperties(this, otherElement);

		// Fresh containers are set before elements are added. addFlowElement fills them, makes
		// this process each clone's container and resets the caches, so the copy neither shares
		// nor keeps old elements.
		flowElementList = new ArrayList<FlowElement>();
		flowElementMap = new LinkedHashMap<String, FlowElement>();
		for (FlowElement element : otherElement.getFlowElements()) {
			addFlowElement(element.clone());
		}
		artifactList = new ArrayList<Artifact>();
		for (Artifact artifact : otherElement.getArtifacts()) {
			artifactList.add(artifact.clone());
		}
		executionListeners = new ArrayList<ActivitiListener>();
		for (ActivitiListener listener : otherElement.getExecutionListeners()) {
			executionListeners.add(listener.clone());
		}
		eventListeners = new ArrayList<EventListener>();
		for (EventListener listener : otherElement.getEventListeners()) {
			eventListeners.add(listener.clone());
		}
		lanes = new ArrayList<Lane>();
		for (Lane lane : otherElement.getLanes()) {
			lanes.add(lane.clone());
		}
		variables = new ArrayList<Variable>();
		for (Variable variable : otherElement.getVariables()) {
			variables.add(variable.clone());
		}
		dataObjects = new ArrayList<ValuedDataObject>();
		for (ValuedDataObject dataObject : otherElement.getDataObjects()) {
			dataObjects.add(dataObject.clone());
		}
		// New lists that hold the same Macro and BillExceptionOp objects: adding or removing
		// entries is independent, but editing an entry shows in both processes.
		macros = new ArrayList<Macro>(otherElement.getMacros());
		billExceptionOp = new ArrayList<BillExceptionOp>(otherElement.getBillExceptionOp());
	}

	/**
	 * Copies the plain process settings (names, bill, modes, conditions, start items ...) of
	 * source onto target; elements and lists of model objects are left alone.
	 */
	public void cloneBasicProperties(Process target, Process source) {
		// The name and documentation fields are read directly so that every language is copied,
		// not only the current one getName would return.
		target.setName(source.name);
		target.setDocumentation(source.documentation);
		target.setExecutable(source.isExecutable());
		target.setVersion(source.getVersion());
		target.setSubProcess(source.isSubProcess());
		target.setBusinessId(source.getBusinessId());
		target.setResourceId(source.getResourceId());
		target.setProcessType(source.getProcessType());
		target.setProcessMode(source.getProcessMode());
		target.setNextAssignee(source.isNextAssignee());
		target.setEntraBill(source.getEntraBill());
		target.setEntraBillId(source.getEntraBillId());
		target.setEntraBillName(source.getEntraBillName());
		target.setFlowRecordFormatter(source.getFlowRecordFormatter());
		target.setOrgUnitId(source.getOrgUnitId());
		target.setAutoAuditWhenSamePerson(source.getAutoAuditWhenSamePerson());
		// Object-valued settings, the condition rules and the start item lists are assigned by
		// reference, so source and target share them.
		target.setAllowNextPersonSettingModel(source.getAllowNextPersonSettingModel());
		target.setWithdrawProcInAuditing(source.getWithdrawProcInAuditing());
		target.setSuspendRemindSubmitter(source.getSuspendRemindSubmitter());
		target.setTriggerMode(source.getTriggerMode());
		target.setStartType(source.getStartType());
		target.setStartupcondrule(source.getStartupcondrule());
		target.setCloseCondition(source.getCloseCondition());
		target.setStartItems(source.getStartItems());
		target.setEvtStartItems(source.getEvtStartItems());
		target.setBosVersion(source.getBosVersion());
		target.setAfterAudit(source.getAfterAudit());
	}
}
