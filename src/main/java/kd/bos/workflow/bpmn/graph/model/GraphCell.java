/*
 * Wraps one graph node or edge for serialization, holding its id, stencil type, style, property
 * map, child shapes, outgoing links, edge target, bounds and dockers. Identity comes only from
 * resourceId, which is used for equals, hashCode and toString. Getters marked not to serialize
 * keep derived values such as name and number, and the origin ids, out of the fastjson output.
 * updateGeometry takes layout from another cell. getCopiedProperties produces the property map for
 * a copy of this cell, with this cell's id rewritten to the new one.
 */
package kd.bos.workflow.bpmn.graph.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 模型元素的图形包装
 */
public class GraphCell implements Serializable {
    private static final long serialVersionUID = 7572869624018002592L;

    // 节点ID
    private String resourceId;
    // 节点类型
    private GraphStencil stencil;

    // 节点样式
    private String style;
    // 节点属性
    private Map<String, Object> properties = new HashMap<>();

    // 子节点列表
    private List<GraphCell> childShapes = new ArrayList<>();
    // 输出边列表
    private List<GraphItem> outgoing = new ArrayList<>();
    // 边的目标
    private GraphItem target;

    // 边类型：坐标点 ; 节点类型：顶点坐标和宽高
    private GraphBound bounds;

    // 边的位移列表
    private List<GraphPoint> dockers = new ArrayList<>();
    //  子流程/嵌入页区分子节点页面id
    private String originId;
    private String originPageId;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public List<GraphCell> getChildShapes() {
        return childShapes;
    }

    public void setChildShapes(List<GraphCell> childShapes) {
        this.childShapes = childShapes;
    }

    public GraphStencil getStencil() {
        return stencil;
    }

    public void setStencil(GraphStencil stencil) {
        this.stencil = stencil;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public List<GraphItem> getOutgoing() {
        return outgoing;
    }

    public void setOutgoing(List<GraphItem> outgoing) {
        this.outgoing = outgoing;
    }

    public GraphItem getTarget() {
        return target;
    }

    public void setTarget(GraphItem target) {
        this.target = target;
    }

    public GraphBound getBounds() {
        return bounds;
    }

    public void setBounds(GraphBound bounds) {
        this.bounds = bounds;
    }

    public List<GraphPoint> getDockers() {
        return dockers;
    }

    public void setDockers(List<GraphPoint> dockers) {
        this.dockers = dockers;
    }

    @JSONField(serialize = false)
    public boolean isEdge() {
        // Requires a stencil to be set; a cell is an edge exactly when its stencil id is
        // "SequenceFlow".
        return "SequenceFlow".equals(getStencil().getId());
    }

    public void updateGeometry(GraphCell other) {
        // Edges also take the other cell's dockers. Lists and bounds are assigned by reference, so
        // both cells then share them.
        if (isEdge()) {
            this.setDockers(other.getDockers());
            this.setBounds(other.getBounds());
        } else {
            this.setBounds(other.getBounds());
        }
        this.setStyle(other.getStyle());
    }

    @JSONField(serialize = false)
    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    @JSONField(serialize = false)
    public String getOriginPageId() {
        return originPageId;
    }

    public void setOriginPageId(String originPageId) {
        this.originPageId = originPageId;
    }

    @JSONField(serialize = false)
    public String getNumber() {
        return (String)BpmnModelUtil.getProperty(getProperties(), "number");
    }

    @JSONField(serialize = false)
    public String getName() {
        return (String)BpmnModelUtil.getProperty(getProperties(), "name");
    }

    @JSONField(serialize = false)
    public String getFullName() {
        String name = getName();
        if (WfUtils.isNotEmpty(name)) {
            // For example, name "Approve" with number "A1" gives "Approve(A1)"; an empty name
            // returns just the number.
            return String.format("%s(%s)", name, getNumber());
        }
        return getNumber();
    }

    @Override
    public int hashCode() {
        // resourceId must be non-null before the cell is hashed or compared.
        return resourceId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GraphCell) {
            return this.resourceId.equals(((GraphCell)obj).getResourceId());
        }
        return false;
    }

    @Override
    public String toString() {
        return getResourceId();
    }

    /**
     * 拷贝属性：属性中出现的原节点ID替换为新节点ID，新节点已有的属性覆盖拷贝的属性
     * @param newCell 新建模型或复制后新节点信息
     * @return 新建模型或复制后新属性
     */
    public Map<String, Object> getCopiedProperties(GraphCell newCell) {
        // Serializes the properties to JSON text so the old id can be replaced anywhere in it,
        // then parses the result back.
        String props = JSON.toJSONString(this.getProperties());
        // 所有属性中的原节点ID替换为新节点ID
        JSONObject copiedProperties = JSON.parseObject(props.replaceAll(String.format("\\b%s\\b", this.getResourceId()), newCell.getResourceId()));
        Map<String, Object> newProperties = newCell.getProperties();
        // Properties already present on the new cell overwrite copied values key by key.
        if (!newProperties.isEmpty()) {
            // 复制属性
            for (Map.Entry<String , Object> item : newProperties.entrySet()) {
                copiedProperties.put(item.getKey(), item.getValue());
            }
        }

        // The merged map is passed to BpmnDiffUtil.regenerateListPropertyId, and its result is
        // returned.
        return BpmnDiffUtil.regenerateListPropertyId(copiedProperties);
    }
}
