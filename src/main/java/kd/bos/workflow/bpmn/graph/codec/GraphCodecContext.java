/*
 * Holds the mutable state shared while a BPMN model is encoded into graph XML: the model, a second
 * model kept beside it, the element being encoded with its parent id, a few boolean mode flags and
 * a model type. It also carries per-instance runtime data: sets of node and edge ids that were
 * traversed, skipped, hung up, canceled, current or previous, plus comments and the users and task
 * ids of current nodes. Collection fields start out empty rather than null, so codecs can add to
 * them without checks. Setters replace a whole collection reference, while getters hand out the
 * live object. Values with no dedicated field go through setOtherInfos and getOtherInfo.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.identity.SimpleUserInfo;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class GraphCodecContext {
	
	protected BpmnModel model;
    
    protected BpmnModel modelWithOutDynamic;

    /**
     * GraphGeometryCodec reads this to decide whether a geometry is placed from its dynamic
     * incoming flow, so it must hold the element whose geometry is being encoded before that codec
     * runs.
     */
    protected BaseElement currentNode;
    
    protected String  currentNodeParent;

    protected boolean viewFlowchart = false;
    
    protected boolean configScheme = false;

    protected boolean billRelation = false;

    /**
     * May stay null; getConfig then returns a new empty map on each call, so anything put into
     * that map is lost unless setConfig supplied a real one.
     */
    protected Map<String, Object> config;
    
    protected boolean codecProperties = false;
    
    /**
     * Starts as the audit-flow model type unless setModelType changes it.
     */
    protected String modelType = GraphCodecConstants.AUDITFLOW_MODEL;
    
    protected Long procInstId;
    
    protected String subProcessId;
    
    protected Map<String,CommentEntity> commentMap = new HashMap<String,CommentEntity>();
    
    protected List<CommentEntity> commentList = new ArrayList<>();
    
    protected Set<String> traversedEdgeIds = new HashSet<String>();
    
    protected Set<String> traversedNodeIds = new HashSet<String>();
    
    protected Set<String> skipNodeIds = new HashSet<String>();
    
    protected Set<String> hangupNodeIds = new HashSet<String>();
    
    /**
     * Unlike hangupNodeIds, this maps each node id to a string value instead of only recording
     * membership.
     */
    protected Map<String, String> manualHangUpNodeIds = new HashMap<String, String>();
    
    protected Set<String> canceledNodeIds = new HashSet<String>();
    
    protected Set<String> currentNodeIds = new HashSet<String>();
    
    protected Map<String, List<SimpleUserInfo>> currentNodeUsersMap = new HashMap<String, List<SimpleUserInfo>>();
    
    protected Map<String, Long> currentNodeTaskMap = new HashMap<String, Long>();
    
    protected Set<String> preNodeIds = new HashSet<String>();
    
    protected Set<String> preEdgeIds = new HashSet<String>();
    
    /**
     * Open key/value store that is reachable only one key at a time, through setOtherInfos and
     * getOtherInfo.
     */
    protected Map<String, Object> otherInfos = new HashMap<>();

    public GraphCodecContext(BpmnModel model) {
        this.model = model;
    }

	public BpmnModel getModel() {
		return model;
	}

	public void setModel(BpmnModel model) {
		this.model = model;
	}

	public BpmnModel getModelWithOutDynamic() {
		return modelWithOutDynamic;
	}

	public void setModelWithOutDynamic(BpmnModel modelWithOutDynamic) {
		this.modelWithOutDynamic = modelWithOutDynamic;
	}

	public Map<String, Object> getConfig() {
		// A missing config yields a fresh map, not null, so callers can read from it without a
		// null check.
		if (config == null) {
			return new HashMap<String, Object>();
		}
		return config;
	}

	public void setConfig(Map<String, Object> config) {
		this.config = config;
	}

	public BaseElement getCurrentNode() {
		return currentNode;
	}

	public void setCurrentNode(BaseElement currentNode) {
		this.currentNode = currentNode;
	}

	public String getCurrentNodeParent() {
		return currentNodeParent;
	}

	public void setCurrentNodeParent(String currentNodeParent) {
		this.currentNodeParent = currentNodeParent;
	}

	public boolean isViewFlowchart() {
		return viewFlowchart;
	}

	public void setViewFlowchart(boolean viewFlowchart) {
		this.viewFlowchart = viewFlowchart;
	}

	public boolean isConfigScheme() {
		return configScheme;
	}

	public void setConfigScheme(boolean configScheme) {
		this.configScheme = configScheme;
	}

	public boolean isBillRelation() {
		return billRelation;
	}

	public void setBillRelation(boolean billRelation) {
		this.billRelation = billRelation;
	}

	public boolean isCodecProperties() {
		return codecProperties;
	}

	public void setCodecProperties(boolean codecProperties) {
		this.codecProperties = codecProperties;
	}

	public Long getProcInstId() {
		return procInstId;
	}

	public void setProcInstId(Long procInstId) {
		this.procInstId = procInstId;
	}

	public String getSubProcessId() {
		return subProcessId;
	}

	public void setSubProcessId(String subProcessId) {
		this.subProcessId = subProcessId;
	}

	public Map<String, CommentEntity> getCommentMap() {
		return commentMap;
	}

	/**
	 * Replaces the reference, so passing null makes getCommentMap return null; the same holds for
	 * every collection setter below.
	 */
	public void setCommentMap(Map<String, CommentEntity> commentMap) {
		this.commentMap = commentMap;
	}
	
	public List<CommentEntity> getCommentList() {
		return commentList;
	}

	public void setCommentList(List<CommentEntity> commentList) {
		this.commentList = commentList;
	}

	public Set<String> getTraversedEdgeIds() {
		return traversedEdgeIds;
	}

	public void setTraversedEdgeIds(Set<String> traversedEdgeIds) {
		this.traversedEdgeIds = traversedEdgeIds;
	}

	public Set<String> getTraversedNodeIds() {
		return traversedNodeIds;
	}

	public void setTraversedNodeIds(Set<String> traversedNodeIds) {
		this.traversedNodeIds = traversedNodeIds;
	}
	
	public Set<String> getSkipNodeIds() {
		return skipNodeIds;
	}

	public void setSkipNodeIds(Set<String> skipNodeIds) {
		this.skipNodeIds = skipNodeIds;
	}

	public Set<String> getHangupNodeIds() {
		return hangupNodeIds;
	}

	public void setHangupNodeIds(Set<String> hangupNodeIds) {
		this.hangupNodeIds = hangupNodeIds;
	}

	public Map<String, String> getManualHangUpNodeIds() {
		return manualHangUpNodeIds;
	}

	public void setManualHangUpNodeIds(Map<String, String> manualHangUpNodeIds) {
		this.manualHangUpNodeIds = manualHangUpNodeIds;
	}
	
	public Set<String> getCurrentNodeIds() {
		return currentNodeIds;
	}

	public void setCurrentNodeIds(Set<String> currentNodeIds) {
		this.currentNodeIds = currentNodeIds;
	}
	
	public Set<String> getCanceledNodeIds() {
		return canceledNodeIds;
	}

	public void setCanceledNodeIds(Set<String> canceledNodeIds) {
		this.canceledNodeIds = canceledNodeIds;
	}
	
	public Map<String,List<SimpleUserInfo>> getCurrentNodeUsersMap() {
		return currentNodeUsersMap;
	}

	public void setCurrentNodeUsersMap(Map<String,List<SimpleUserInfo>> currentNodeUsersMap) {
		this.currentNodeUsersMap = currentNodeUsersMap;
	}

	public Map<String, Long> getCurrentNodeTaskMap() {
		return currentNodeTaskMap;
	}

	public void setCurrentNodeTaskMap(Map<String, Long> currentNodeTaskMap) {
		this.currentNodeTaskMap = currentNodeTaskMap;
	}

	public Set<String> getPreNodeIds() {
		return preNodeIds;
	}

	public void setPreNodeIds(Set<String> preNodeIds) {
		this.preNodeIds = preNodeIds;
	}

	public Set<String> getPreEdgeIds() {
		return preEdgeIds;
	}

	public void setPreEdgeIds(Set<String> preEdgeIds) {
		this.preEdgeIds = preEdgeIds;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}
	
	/**
	 * HashMap.put overwrites an earlier value stored under the same key.
	 */
	public void setOtherInfos(String key,Object value) {
		otherInfos.put(key, value);
	}
	
	/**
	 * Returns null both for a key that was never set and for one explicitly stored with a null
	 * value.
	 */
	public Object getOtherInfo(String key) {
		return otherInfos.get(key);
	}
}
