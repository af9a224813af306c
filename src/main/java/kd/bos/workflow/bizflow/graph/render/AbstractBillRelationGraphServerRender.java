/*
 * Builds the server-side BPMN model of a bill relation graph from a tree of BillRelation nodes,
 * and places every card on a page. The parent class's hooks drive the steps in order.
 * createBillRelationGraphData creates the shared model held in a field. initRelationAndModel walks
 * the relations breadth first and adds one flow element per relation and one sequence flow per
 * edge, recording nodes reached from more than one source. initBillRelations then places the root,
 * lays children out around each parent and re-centres joined nodes under their sources.
 * afterInitBillRelations adds push-status and current-node icons. All geometry goes through
 * abstract main-axis and cross-axis accessors, so one layout routine can serve different
 * orientations.
 */
package kd.bos.workflow.bizflow.graph.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bizflow.graph.model.BillCardPlugin;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.BillRelationGraphData;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.GraphicOffset;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.BillCirculateRelationConstants;

/**
 * @Description: 抽象类，实现BPMN模型的结构，详见getBpmnModel()方法返回值。实现后端流程图的构建，不涉及前端构件逻辑。
 */
public abstract class AbstractBillRelationGraphServerRender extends AbstractBillRelationGraphRender {
    
    /**
     * Shape for a flow's icon when its source relation's status is exactly "complete".
     */
    private static final String FLOW_TIPS_COMPLETEICON = "ierp.billrelation.IconComplete";
    
    /**
     * Shape for a flow's icon for every other status, including null.
     */
    private static final String FLOW_TIPS_UNDERWAYICON = "ierp.billrelation.IconUnderway";
    
    /**
     * Shape of the marker put on each card of the bill currently being viewed.
     */
    private static final String CURRENTNODE_SIGN_ICON = "ierp.billrelation.Location";

    /**
     * Gap in pixels between neighbouring subtrees on the cross axis, returned by getSpace unless a
     * subclass overrides it.
     */
    protected static final int DEFAULT_SPACE = 20;
    
    /**
     * 下一个节点横轴坐标
     */
    protected int locX;
    
    /**
     * 下一个节点纵轴坐标
     */
    protected int locY;
    
    /**
     * Every method that adds elements, flows or graphic info writes into whatever model this field
     * holds at that moment. Anything added before createBillRelationGraphData replaces it stays in
     * this initial model, which is never attached to graph data.
     */
    private BpmnModel bpmnModel = new BpmnModel();

    /**
     * @param stackLimit
     *            堆叠阈值
     * @param permstrategy
     *            权限管理策略
     */
    public AbstractBillRelationGraphServerRender(int stackLimit, String permstrategy) {
        super(stackLimit, permstrategy);
    }

    /**
     * 返回BPMN的数据交换的对象
     * @see kd.bos.workflow.bizflow.graph.render.AbstractBillRelationGraphRender#createBillRelationGraphData()
     */
    @Override
    protected BillRelationGraphData createBillRelationGraphData() {
        // The parent builds the data object first; this override only adds the model to it.
        BillRelationGraphData graphData = super.createBillRelationGraphData();
        // 创建BPMN模型，设置BPMN的类型以及流程key
        bpmnModel = BizFlowGraphUtil.createBpmnModel(ModelType.BizFlow.name(), BillCirculateRelationConstants.PROCNUMBER_CIRCULATERELATION);
        // The graph data and the field share one instance, so everything added later through the
        // field appears in the returned data.
        graphData.setBpmnModel(bpmnModel);
        return graphData;
    }

    /**
     * 初始化流程图格式、单据坐标、单据连线等BPMN模型相关信息
     * @see kd.bos.workflow.bizflow.graph.render.AbstractBillRelationGraphRender#initBillRelations(kd.bos.workflow.bizflow.graph.model.BillRelation, java.util.Map, java.util.Set)
     */
    @Override
    protected void initBillRelations(BillRelation root, Map<String, BillRelation> relMap, Set<String> recalculates) {
        // The parent builds the relations first; positions are only computed afterwards.
        super.initBillRelations(root, relMap, recalculates);

        // 计算当前根节点（第一个节点）的位置信息
        setRootLocation(root);

        // 计算每一个单据的位置信息
        Set<String> calculated = new HashSet<>();
        // The calculated set is shared across the whole recursion, so a node reachable from
        // several parents is placed only once, by the first parent that reaches it.
        calculateLocation(bpmnModel, root, relMap, calculated);

        // A failure while re-centring is logged and swallowed, so the graph keeps the first-pass
        // positions instead of failing as a whole.
        try {
            // 重新计算距离被汇聚的距离最小的位置，以每个进入节点的位置的中间的节点为基准点。
            // key：和转换位置的结果值，为了可以共同移动汇聚点上一层的节点
            // value：中间元素，也就是基准点
            // 如果已经存在这个转换位置，则value为空对象，同样的共同移动
            recalculateLocations(bpmnModel, relMap, recalculates);
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 初始化节点关系和流程的边
     * @see kd.bos.workflow.bizflow.graph.render.AbstractBillRelationGraphRender#initRelationAndModel(kd.bos.workflow.bizflow.graph.model.BillRelation, java.util.Map, java.util.Set)
     */
    @Override
    protected void initRelationAndModel(BillRelation root, Map<String, BillRelation> relMap, Set<String> recalculates) {
        // The breadth-first walk starts from the root alone; every other relation is reached
        // through targets lists.
        Queue<BillRelation> queue = new LinkedList<>();
        queue.offer(root);
        initRelationAndModel(queue, relMap);
    }

    /**
     * 初始化节点和流程的关系
     *
     * @param queue
     * @param relMap
     */
    private void initRelationAndModel(Queue<BillRelation> queue, Map<String, BillRelation> relMap) {
        // handled holds the keys of polled relations. recalculates keeps joined nodes in discovery
        // order. joinRelation maps a joined node's key to the keys of the sources that reached it
        // after it was already queued or handled.
        Set<String> handled = new HashSet<>(16);
        Set<String> recalculates = new LinkedHashSet<>();
        Map<String, List<String>> joinRelation = new HashMap<>(16);
        while (!queue.isEmpty()) {
            // At poll time, current's sources already include every parent processed before it,
            // because each edge adds its source below.
            BillRelation current = queue.poll();
            handled.add(current.getUniqueKey());
            // Creates current's element and its flows from the sources it has so far.
            initRelation(relMap, current);
            // If other sources reached current while it waited in the queue, they are attached
            // now. The list is then cleared so the final pass below skips it.
            List<String> sourceBusKeys = joinRelation.get(current.getUniqueKey());
            if (sourceBusKeys != null) {
                replenishRelationsInfo(relMap, current, current.getSources(), sourceBusKeys);
                sourceBusKeys.clear();

                try {
                    // Reordering is only cosmetic, so a failure is logged and the walk continues.
                    reorderBeJoinedElements(current);
                } catch (Exception e) {
                    logger.error(WfUtils.getExceptionStacktrace(e));
                }
            }

            List<BillRelation> targets = current.getTargets();
            int size = targets.size();
            for (int i = 0; i < size; i++) {
                BillRelation target = targets.get(i);
                // Every edge registers current as a source of the target, including second and
                // later parents.
                target.getSources().add(current);
                // A target seen for the first time is queued. A target already queued or handled
                // is a join and is recorded instead.
                if (!queue.contains(target) && !handled.contains(target.getUniqueKey()))
                    queue.add(target);
                else {
                    List<String> srcBusKeys = joinRelation.get(target.getUniqueKey());
                    if (srcBusKeys == null) {
                        // A joined target enters recalculates once, on its first extra source.
                        recalculates.add(target.getUniqueKey());
                        joinRelation.put(target.getUniqueKey(), srcBusKeys = new ArrayList<>());
                    }
                    // Keeps source keys unique when the same edge appears twice.
                    if (!srcBusKeys.contains(current.getUniqueKey()))
                        srcBusKeys.add(current.getUniqueKey());
                }
            }
        }

        // 补充被汇聚的Rel信息
        if (!joinRelation.isEmpty()) {
            // Lists still filled at this point belong to targets that were polled before the edge
            // was recorded.
            Iterator<Map.Entry<String, List<String>>> iterator = joinRelation.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<String>> entry = iterator.next();
                BillRelation relation = relMap.get(entry.getKey());
                List<BillRelation> sources = relation.getSources();
                List<String> sourceBusKeys = entry.getValue();
                if (sourceBusKeys != null && !sourceBusKeys.isEmpty())
                    replenishRelationsInfo(relMap, relation, sources, sourceBusKeys);
            }

        }
    }

    /**
     * 补充被汇聚的Rel信息
     *
     * @param relMap
     * @param relation
     * @param sources
     * @param sourceBusKeys
     */
    private void replenishRelationsInfo(Map<String, BillRelation> relMap, BillRelation relation,
            List<BillRelation> sources, List<String> sourceBusKeys) {

        // 补充sources信息
        for (String busKey : sourceBusKeys) {
            // Adds each recorded source to the joined relation's shared sources list, skipping
            // ones already present.
            BillRelation source = relMap.get(busKey);
            if (!sources.contains(source))
                sources.add(source);
        }

        // Each source's own target entry for this relation, found by equals and possibly a
        // separate object, is marked shadow. It then shares the relation's element, resource id
        // and both lists, so it refers to the one card instead of being drawn again. Width
        // measurement later skips shadow targets.
        for (String busKey : sourceBusKeys) {
            BillRelation source = relMap.get(busKey);
            // 源targets中的对应对象的Shadow标记为True
            List<BillRelation> tgts = source.getTargets();
            int idx = tgts.indexOf(relation);
            if (idx > -1) {
                BillRelation tgt = tgts.get(idx);
                tgt.setShadow(true);
                tgt.setSelf(relation.getSelf(relMap));
                tgt.setResourceId(relation.getResourceId(relMap));
                tgt.setSources(sources);
                tgt.setTargets(relation.getTargets());
            }

            // Virtual relations get no drawn flow in either direction.
            if (source.isVirtual() || relation.isVirtual())
                continue;

            // Connects the source's element to the joined relation's element in the main process.
            SequenceFlow flow = createSequenceFlow(bpmnModel, source.getSelf(relMap), relation.getSelf(relMap));

            BizFlowGraphUtil.addFlowInProcessAndConnect(relMap, bpmnModel.getMainProcess(), source, flow, relation);
        }
    }

    /**
     * 重新排序选择汇聚的元素
     *
     * @param joinRelation
     */
    private void reorderBeJoinedElements(BillRelation joinRelation) {
        // Applies only when a joined node has at least two sources, each with exactly one target.
        // All of those sources must also share the first source's first source as their single
        // source.
        List<BillRelation> sources = joinRelation.getSources();
        int size = sources.size();
        if (size < 2)
            return;

        for (BillRelation source : sources) {
            if (source.getTargets().size() != 1)
                return;
        }

        // The first source's own sources are not checked for size, only for being non-empty.
        BillRelation first = sources.get(0);
        List<BillRelation> srcs = first.getSources();
        if (srcs.isEmpty())
            return;

        // Any later source whose sources differ from that common grandparent cancels the
        // reordering.
        BillRelation next = null;
        BillRelation src = srcs.get(0);
        List<BillRelation> nextSrcs = null;
        for (int i = 1; i < size; i++) {
            next = sources.get(i);
            nextSrcs = next.getSources();
            if (nextSrcs == null || nextSrcs.size() != 1 || !nextSrcs.get(0).equals(src))
                return;
        }

        // 表示已满足
        List<BillRelation> targets = src.getTargets();
        // Moves sources two to n so they directly follow the first inside the grandparent's
        // targets, which keeps the siblings feeding one join next to each other. Example: targets
        // [S1, X, S2] with join sources [S1, S2]. S1 is at index 0; S2 is removed, giving [S1, X],
        // then inserted at index 1, giving [S1, S2, X].
        int index = targets.indexOf(first);
        for (int i = 1; i < size; i++) {
            BillRelation relation = sources.get(i);
            targets.remove(relation);
            index += 1;
            targets.add(index, relation);
        }
    }

    /**
     * 处理单据层级超限数据
     * @see kd.bos.workflow.bizflow.graph.render.AbstractBillRelationGraphRender#handleLayerOverload(java.util.Set)
     */
    @Override
    protected void handleLayerOverload(Set<BillRelation> lastLayer) {
        //无需处理
    }
    
    /**
     * 处理单据数量超限数据
     * @see kd.bos.workflow.bizflow.graph.render.AbstractBillRelationGraphRender#handleCardCountOverload(java.util.Map, java.util.List)
     */
    @Override
    protected boolean handleCardCountOverload(Map<String, BillRelation> relMap,
        List<Set<BillRelation>> layeredRelations) {
        // Reports that nothing was handled, and leaves relMap and the layers as they are.
        return false;
    }

    /**
     * 初始化单据关系后，构建单据卡片信息、单据连线和下推关系图标信息
     * @see kd.bos.workflow.bizflow.graph.render.AbstractBillRelationGraphRender#afterInitBillRelations(kd.bos.workflow.bizflow.graph.model.BillRelation, kd.bos.workflow.bizflow.graph.model.BillRelationGraphData, java.util.Map, java.util.Map)
     */
    @Override
    protected void afterInitBillRelations(BillRelation root, BillRelationGraphData graphData,
        Map<String, BillRelation> relMap, Map<String, BillCardPlugin> pluginMap) {
        super.afterInitBillRelations(root, graphData, relMap, pluginMap);
        // The key of the bill being viewed, built from the parent's current entity number and
        // business key, chooses which cards get the location marker.
        String uniqueKey = BizFlowGraphUtil.getUniqueKey(currentEntityNumber, currentBusinessKey);
        addIconToElement(graphData.getBpmnModel(), relMap, pluginMap, uniqueKey);
    }

    /**
     * 设置根元素的位置
     *
     * @param root
     */
    protected void setRootLocation(BillRelation root) {
        // The subclass supplies the drawing size; it is centred on a fixed portrait page of 826 by
        // 1169.
        int width = getGraphWidth(root);
        int height = getGraphHeight(root);
        //  默认的构图范围，纵向
        int pageWidth = 826;
        int pageHeight = 1169;
        // Example: a drawing 400 wide gives x = (826 - 400) / 2 = 213. A drawing wider than the
        // page gives a negative x.
        root.setX(getRootLocationX(root, width, pageWidth));
        root.setY(getRootLocationY(root, height, pageHeight));
    }

    /**
     * 获取根元素的横轴位置
     *
     * @param root 根元素
     * @param width 绘图宽度
     * @param pageWidth 页面的宽度
     * @return 根元素的横轴位置
     */
    protected int getRootLocationX(BillRelation root, int width, int pageWidth) {
        // 默认居中坐标为(pageWidth - width) / 2
        int location = (pageWidth - width) / 2;
        // A virtual root sits one card width (216, the width used by createGraphicInfo) plus the
        // node spacing further out. Example: a spacing of 60 moves it 276 to the left.
        if (root.isVirtual())
            // 如果根元素是虚拟的，则需要向外扩展
            location -= (216 + getNodeSpacing());
        return location;
    }

    /**
     * 获取根元素的纵轴位置
     *
     * @param root
     * @param height
     * @param pageHeight
     * @return int
     */
    protected int getRootLocationY(BillRelation root, int height, int pageHeight) {
        // 默认居中坐标为(pageHeight - height) / 2
        int location = (pageHeight - height) / 2;
        // As with x, but using the card height 132.
        if (root.isVirtual())
            // 如果根元素是虚拟的，则需要向外扩展
            location -= (132 + getNodeSpacing());
        return location;
    }

    /**
     * 计算被汇聚元素的位置
     *
     * @param bpmnModel
     * @param relMap
     * @param recalculates
     */
    protected void recalculateLocations(BpmnModel bpmnModel, Map<String, BillRelation> relMap,
        Set<String> recalculates) {
        // 判断是否存在相同的父节点
        Set<String> sameSrcKeys = new HashSet<>(recalculates.size());
        // Joined nodes with exactly the same set of sources would be centred on the same spot.
        // Every such pair is therefore dropped from the caller's set before any moving, and only
        // joins with a unique source set are re-centred.
        for (String businessKey : recalculates) {
            if (sameSrcKeys.contains(businessKey))
                continue;

            BillRelation relation = relMap.get(businessKey);
            for (String key : recalculates) {
                if (businessKey.equals(key) || sameSrcKeys.contains(key))
                    continue;

                BillRelation another = relMap.get(key);
                if (hasSameSources(relation, another)) {
                    sameSrcKeys.add(key);
                    sameSrcKeys.add(businessKey);
                }
            }
        }
        // Removal mutates the set that was passed in.
        recalculates.removeAll(sameSrcKeys);

        // 移动的距离
        Map<String, Integer> distanceMap = new HashMap<>(recalculates.size());
        // 新位置对应的基准点
        Map<Integer, BillRelation> newLocMap = new HashMap<>(recalculates.size());
        Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();

        for (String businessKey : recalculates) {
            BillRelation relation = relMap.get(businessKey);
            recalculateLocation(locationMap, relMap, relation, distanceMap, newLocMap);
        }
    }

    /**
     * 判断源上是否存在相同
     *
     * @param relation
     * @param another
     * @return boolean
     */
    private boolean hasSameSources(BillRelation relation, BillRelation another) {
        // Sources count as equal when both lists have the same size and every key of the first
        // appears among the second's keys.
        List<BillRelation> srcs = relation.getSources();
        List<BillRelation> anosrcs = another.getSources();
        if (srcs.size() != anosrcs.size())
            return false;

        Set<String> ids = new HashSet<>(srcs.size());
        for (BillRelation src : srcs) {
            ids.add(src.getUniqueKey());
        }

        for (BillRelation rel : anosrcs) {
            ids.remove(rel.getUniqueKey());
        }

        return ids.isEmpty();
    }

    /**
     * 计算单据关系的位置坐标，设置位置属性并添加到bpmn使用的位置Map
     *
     * @param bpmnModel bpmn数据对象
     * @param parent 当前元素
     * @param relMap relations
     * @param calculated 已计算得坐标的Key
     */
    /*
     * 当前节点位于中间子节点的正上方，其中一半子节点与一半子节点分列两边，即子节点个数两个为例，一个子节点在左边， 另一个子节点在右边；子节点个数三个为例，一个子节点在左边，另一个在正下方，剩余另一个在右边。
     */
    protected void calculateLocation(BpmnModel bpmnModel, BillRelation parent, Map<String, BillRelation> relMap,
        Set<String> calculated) {
        // 记录已经计算的Rel
        calculated.add(parent.getUniqueKey());
        // Re-adding the node's graphic info here also restyles its flows if a parent's pass moved
        // it since it was first recorded.
        addGraphicInfo(bpmnModel, parent, relMap);

        List<BillRelation> targets = parent.getTargets();
        if (targets.isEmpty())
            return;

        // All unplaced children are positioned around this parent before any of them recurses, so
        // siblings are laid out relative to one parent. Each child then places its own children.
        calculateChildrenLocation(bpmnModel, parent, relMap, calculated);

        for (BillRelation target : targets) {
            if (calculated.contains(target.getUniqueKey()))
                continue;

            // A child is marked calculated only when this recursion reaches it; the placement pass
            // above does not mark it.
            calculateLocation(bpmnModel, target, relMap, calculated);
        }
    }

    /**
     * 添加图形的坐标信息
     *
     * @param bpmnModel
     * @param relation
     * @param relMap
     */
    protected void addGraphicInfo(BpmnModel bpmnModel, BillRelation relation, Map<String, BillRelation> relMap) {
        // The new box replaces any earlier one for the same resource id.
        String resourceId = relation.getResourceId(relMap);
        GraphicInfo oriInfo = bpmnModel.getGraphicInfo(resourceId);
        bpmnModel.addGraphicInfo(resourceId, createGraphicInfo(relation.getX(), relation.getY()));

        // An existing box at a different position means the node moved after its flows were
        // styled. Each flow's style is recomputed from the current source and target boxes, and a
        // null result keeps the old style.
        if (oriInfo != null && (oriInfo.getX() != relation.getX() || oriInfo.getY() != relation.getY())) {
            try {
                Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
                List<SequenceFlow> srcFlows = relation.getSrcFlows();
                // When this instance carries no flows, the instance registered in relMap under the
                // same unique key is used instead.
                if (srcFlows.isEmpty())
                    // 当前Rel上没有连线时，从relMap中的Rel获取
                    srcFlows = relMap.get(relation.getUniqueKey()).getSrcFlows();

                for (SequenceFlow flow : srcFlows) {
                    GraphicInfo source = locationMap.get(flow.getSourceRef());
                    GraphicInfo target = locationMap.get(flow.getTargetRef());
                    String style = locationChanged(source, target, flow.getStyle());
                    if (style == null)
                        continue;

                    flow.setStyle(style);
                }
            } catch (Exception e) {
                // A restyling failure is logged; the new position is already stored.
                logger.error(WfUtils.getExceptionStacktrace(e));
            }
        }
    }

    /**
     * 创建BPMN图形对象
     *
     * @param x 横轴坐标
     * @param y 纵轴坐标
     * @return 生成的图形对象
     */
    protected GraphicInfo createGraphicInfo(int x, int y) {
        GraphicInfo graphic = new GraphicInfo();

        // Every card is a fixed 216 by 132 box at the given top-left coordinates.
        graphic.setWidth(216.0);
        graphic.setHeight(132.0);
        graphic.setX(x);
        graphic.setY(y);
        return graphic;
    }

    /**
     * @Description: 计算子节点的位置信息
     * @param bpmnModel BPMN的数据对象
     * @param parent 父节点数据
     * @param relMap 所有节点的数据map
     * @param calculated 已计算的节点map
     */
    protected void calculateChildrenLocation(BpmnModel bpmnModel, BillRelation parent, Map<String, BillRelation> relMap,
        Set<String> calculated) {
        // Children already placed by another parent keep their position and are left out of the
        // count.
        List<BillRelation> tgts = parent.getTargets();
        List<BillRelation> targets = new ArrayList<>(tgts.size());
        for (BillRelation relation : tgts) {
            if (calculated.contains(relation.getUniqueKey()))
                continue;

            targets.add(relation);
        }

        if (targets.isEmpty())
            return;

        // Example: five children give middle 2, so index 2 sits centred and indexes 1 and 0 go
        // left while 3 and 4 go right. Four children give middle 2, so 1 and 0 go left and 2 and 3
        // go right.
        int size = targets.size();
        // 判断子节点的个数是否为奇数个
        boolean odd = (size % 2) != 0;
        // 如果为奇数个则分割点就是居中的那一个，为了后面的方便，直接减一，提升这个节点；如果为偶数个，则直接折半
        int middle = (odd ? (size - 1) / 2 : size / 2);
        int x = parent.getX();
        int y = parent.getY();

        // Uses the parent's own coordinates unless a subclass offsets them; the middle child of an
        // odd count takes both values directly.
        locX = getLocationX(x);
        locY = getLocationY(y);
        
        int rightIndex = middle;
        BillRelation last = null;
        BillRelation middleElement = null;
        if (odd) {
            // 如果为奇数个则提升分割点至与root同级或向右偏移
            middleElement = targets.get(middle);
            middleElement.setX(locX);
            middleElement.setY(locY);
            last = middleElement;
            rightIndex = middle + 1;
            addGraphicInfo(bpmnModel, middleElement, relMap);
            // Keeps the relMap instance with the same key in step with this one.
            updateRelMapElementLocation(relMap, middleElement);
        }

        // A single child is the middle element and is already placed.
        if (size == 1)
            return;

        // Left children go outward from the middle. Each is spaced so that its whole subtree
        // width, not just its card, fits next to the previous one.
        for (int i = middle - 1; i >= 0; i--) {
            // 计算子节点在父节点的左侧的位置
            BillRelation target = targets.get(i);
            // last不为空，但children最开始前一次要回到父节点，即回到分割点上
            // 即middleElement为分割点
            if (last != null) {
                // 获取最外侧的子节点的整体跨轴尺寸
                int lastNodeWholeWidth = Math.abs(getNodeCrossAxisWholeWidth(last));
                int wholeWidth = Math.abs(getNodeCrossAxisWholeWidth(target));

                // Example with 216-wide leaf cards and a 20 gap: the next left child lands at
                // cursor - 0 - 20 - 216 = cursor - 236, one card plus one gap away.
                int location = getCrossAxisLocation() - (lastNodeWholeWidth - getNodeCrossAxisWidth(last)) / 2
                    - getSpace() - (wholeWidth + getNodeCrossAxisWidth(target)) / 2;

                setNodeCrossAxisLocation(target, location);
            } else {
                int wholeWidth = Math.abs(getNodeCrossAxisWholeWidth(target));
                // With no middle element, the first left child is offset from the parent's centre
                // by half a gap. Example with 216-wide leaves: cursor + 108 - 10 - 216 = cursor -
                // 118.
                int location = getCrossAxisLocation() + (getNodeCrossAxisWidth(parent) / 2) - (getSpace() / 2)
                    - (wholeWidth + getNodeCrossAxisWidth(target)) / 2;

                setNodeCrossAxisLocation(target, location);
            }
            setNodeMainAxisLocation(target, getMainAxisLocation());

            last = target;

            // Moves the cursor to this child so the next one is placed beyond it.
            setCrossAxisLocation(getNodeCrossAxisLocation(target));
            addGraphicInfo(bpmnModel, target, relMap);
            updateRelMapElementLocation(relMap, target);
        }

        // The right side starts from the middle element, or from the parent when the count is even
        // and last is null.
        last = middleElement;

        // 一个节点为中心作为分割点向左右两边移动
        // 因此十字轴的坐标要复位到第一个节点上，并且深度只同级
        resetCrossAxisLocation(x, y);

        for (int i = rightIndex; i < size; i++) {
            // 计算子节点在父节点的右侧的位置
            BillRelation target = targets.get(i);
            if (last != null) {
                // 获取最外侧的子节点的整体跨轴尺寸
                int lastNodeWholeWidth = Math.abs(getNodeCrossAxisWholeWidth(last));
                int wholeWidth = Math.abs(getNodeCrossAxisWholeWidth(target));

                int location = getCrossAxisLocation() + (lastNodeWholeWidth + getNodeCrossAxisWidth(last)) / 2
                    + getSpace() + (wholeWidth - getNodeCrossAxisWidth(target)) / 2;

                setNodeCrossAxisLocation(target, location);
            } else {
                int wholeWidth = Math.abs(getNodeCrossAxisWholeWidth(target));
                // Mirrors the left case. Example with 216-wide leaves: cursor + 108 + 10 + 0 =
                // cursor + 118, so the two inner children end up 236 apart.
                int location = getCrossAxisLocation() + (getNodeCrossAxisWidth(parent) / 2) + (getSpace() / 2)
                    + (wholeWidth - getNodeCrossAxisWidth(target)) / 2;

                setNodeCrossAxisLocation(target, location);
            }
            setNodeMainAxisLocation(target, getMainAxisLocation());

            last = target;

            setCrossAxisLocation(getNodeCrossAxisLocation(target));
            addGraphicInfo(bpmnModel, target, relMap);
            updateRelMapElementLocation(relMap, target);
        }

        if (size < 2)
            return;

        // 检查整体的中点是否与排版/原始父元素的跨轴坐标吻合，将整体坐标居中移动
        BillRelation leftmost = targets.get(0);
        BillRelation rightmost = targets.get(size - 1);
        // Rows with a stacked card at either end are not re-centred.
        if (leftmost instanceof StackedBillRelation || rightmost instanceof StackedBillRelation)
            return;

        // Example: outer children at 100 and 572 give a midpoint of 336. With the parent at 300,
        // every child shifts by -36. Only the children themselves move here, because their
        // subtrees are not placed yet.
        int min = getNodeCrossAxisLocation(leftmost);
        int max = getNodeCrossAxisLocation(rightmost);
        int middleLocation = min + ((max - min) / 2);
        int location = getNodeCrossAxisLocation(parent);
        int distance = location - middleLocation;
        if (distance != 0) {
            Set<String> movedBills = new HashSet<>(16);
            Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
            for (BillRelation target : targets) {
                // 更新Map中的位置信息
                translationLocation(target, distance, locationMap, relMap, movedBills, false);
            }
        }
    }

    private void updateRelMapElementLocation(Map<String, BillRelation> relMap, BillRelation relation) {
        // The given node may be a separate object from the one relMap holds under its key; the
        // copy keeps both at the same coordinates.
        BillRelation billRelation = relMap.get(relation.getUniqueKey());
        if (billRelation != null) {
            billRelation.setX(relation.getX());
            billRelation.setY(relation.getY());
        }
    }

    /**
     * 重新计算单个元素的位置，将父汇聚元素居中。排除多个相邻单元的父节点多数相同的元素在中间节点对其居中。
     * 
     * @param locationMap 需要重新计算位置的数据对象
     * @param relMap 数据Map集合
     * @param relation 重新计算的数据对象
     * @param distanceMap 被移动元素的移动距离
     * @param newLocMap 新的被汇聚元素位置为key，且对应的是被汇聚元素自身
     */
    protected void recalculateLocation(Map<String, GraphicInfo> locationMap, Map<String, BillRelation> relMap,
        BillRelation relation, Map<String, Integer> distanceMap, Map<Integer, BillRelation> newLocMap) {
        // Re-centring applies only to a join with at least two sources, each having at most one
        // target.
        List<BillRelation> sources = relation.getSources();
        int size = sources.size();
        if (size < 2)
            return;

        for (BillRelation source : sources) {
            if (source.getTargets().size() > 1)
                return;
        }

        List<Integer> locations = new ArrayList<>(sources.size());
        // Virtual sources take no part in the midpoint.
        for (BillRelation source : sources) {
            if (source.isVirtual())
                continue;

            int location = getNodeCrossAxisLocation(source);

            locations.add(location);
        }

        Collections.sort(locations);

        int min = locations.get(0);
        int max = locations.get(locations.size() - 1);
        // Example: sources at 100 and 500 give a centre of 300. A relation at 100 gets distance
        // 200 and new location 300.
        int location = min + Math.abs(max - min) / 2;
        int distance = location - getNodeCrossAxisLocation(relation);

        int newLocation = getAfterMovementLocation(relation, distance);
        Set<String> movedBills = new HashSet<>(32);
        // newLocMap is keyed by the moved-to coordinate, so two joins that would land on the same
        // spot collide here.
        BillRelation node = newLocMap.get(newLocation);
        // 已存在对应的基准点移动
        if (node != null) {
            // 已经有一个存在同级位置，终止
            if (WfUtils.isEmpty(node.getUniqueKey()))
                return;

            Integer movedDistance = distanceMap.get(node.getUniqueKey());
            // The earlier join at this spot is moved back by its own recorded distance, and a
            // blank relation marks the slot. Neither join keeps the shared position, and the
            // current one is not moved.
            translationLocation(node, 0 - movedDistance, locationMap, relMap, movedBills);
            newLocMap.put(newLocation, new BillRelation());
            return;
        }

        newLocMap.put(newLocation, relation);
        distanceMap.put(relation.getUniqueKey(), distance);
        translationLocation(relation, distance, locationMap, relMap, movedBills);
    }

    /**
     * @see #translationLocation(BillRelation, int, Map, Map, Set)
     */
    protected void translationLocation(BillRelation node, int distance, Map<String, GraphicInfo> locationMap,
        Map<String, BillRelation> relMap, Set<String> movedBills) {
        // The public form always moves the node's whole subtree.
        translationLocation(node, distance, locationMap, relMap, movedBills, true);
    }

    /**
     * 递归移动位置
     * 
     * @param node 需要移动的数据对象
     * @param distance 移动的距离
     * @param locationMap 存放位置的Map
     * @param relMap 所有节点的数据map
     * @param movedBills 已移动的数据集合
     * @param translateChildren 是否移动子节点
     */
    private void translationLocation(BillRelation node, int distance, Map<String, GraphicInfo> locationMap,
        Map<String, BillRelation> relMap, Set<String> movedBills, boolean translateChildren) {
        String resourceId = node.getResourceId(relMap);
        GraphicInfo graphicInfo = locationMap.get(resourceId);
        // Only the cross axis changes; the node and its graphic info get the same new coordinate.
        int newLocation = getAfterMovementLocation(node, distance);
        setNodeCrossAxisLocation(node, newLocation);
        setNodeCrossAxisGraphicInfo(graphicInfo, newLocation);
        if (translateChildren) {
            List<BillRelation> targets = node.getTargets();
            for (BillRelation target : targets) {
                // movedBills stops a shared descendant from being moved twice. The starting node
                // itself is never added.
                if (movedBills.add(target.getUniqueKey())) {
                    translationLocation(target, distance, locationMap, relMap, movedBills);
                    // 如果子级存在其他父级，那么也要相应的移动
                    translationSiblingLocation(target.getSources(), node, distance, locationMap, relMap, movedBills);
                }
            }
        }
    }

    /**
     * 移动同级元素位置
     *
     * @param sources 源集合
     * @param node 当前节点对象
     * @param distance 移动的距离
     * @param locationMap 存放位置的Map
     * @param relMap 所有节点的数据map
     * @param movedBills 已经被移动的单据集合
     */
    private void translationSiblingLocation(List<BillRelation> sources, BillRelation node, int distance,
        Map<String, GraphicInfo> locationMap, Map<String, BillRelation> relMap, Set<String> movedBills) {
        if (sources.size() < 2)
            return;

        // Only sources listed after node are moved; earlier ones stay put.
        int index = sources.indexOf(node);
        if (index < 0)
            return;

        for (int i = index + 1; i < sources.size(); i++) {
            BillRelation source = sources.get(i);
            if (movedBills.add(source.getUniqueKey())) {
                translationLocation(source, distance, locationMap, relMap, movedBills);
            }
        }
    }

    /**
     * 初始化流程关系，添加节点（事项、堆叠）和连线（流程的边）
     * @see kd.bos.workflow.bizflow.graph.render.AbstractBillRelationGraphRender#initRelation(java.util.Map, kd.bos.workflow.bizflow.graph.model.BillRelation)
     */
    @Override
    protected void initRelation(Map<String, BillRelation> relMap, BillRelation current) {
        super.initRelation(relMap, current);

        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        FlowElement element;
        // Stacked relations get a stacked-card element, and every other relation a bill card.
        String stencilType = "billCard";
        if(current instanceof StackedBillRelation) {
            stencilType = "stackedCard";
        }
        element = BizFlowGraphUtil.createFlowElement(bpmnModel, stencilType, current.getResourceId());
        // Virtual relations still get an element as their self, but it is kept out of the process.
        current.setSelf(element);
        if (!current.isVirtual())
            process.addFlowElement(element);

        List<BillRelation> sources = current.getSources();
        // When the first source is virtual, no flows are drawn into current at all.
        if (sources.isEmpty() || sources.get(0).isVirtual())
            return;

        for (BillRelation source : sources) {
            FlowElement parent = source.getSelf();
            SequenceFlow flow = createSequenceFlow(bpmnModel, parent, element);
            BizFlowGraphUtil.addFlowInProcessAndConnect(relMap, process, source, flow, current);
        }
    }

    /**
     * 创建堆叠的关联关系对象，并添加元素
     * @see kd.bos.workflow.bizflow.graph.render.AbstractBillRelationGraphRender#createStackedBillRelation(java.util.Map, java.util.List)
     */
    @Override
    protected StackedBillRelation createStackedBillRelation(Map<String, BillRelation> relMap,
        List<BillRelation> relations) {
        StackedBillRelation stackedRelation = super.createStackedBillRelation(relMap, relations);

        // The stack's virtual flag comes from its first relation, so the list must not be empty.
        boolean isVirtual = relations.get(0).isVirtual();
        setStackedRelationElement(stackedRelation, isVirtual);
        return stackedRelation;
    }

    /**
     * 创建堆叠的对象
     * @param stackedRelation 堆叠的关系对象
     * @param isVirtual 当前节点是否是虚拟节点
     */
    private void setStackedRelationElement(StackedBillRelation stackedRelation, boolean isVirtual) {
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        FlowNode stackedTask = BizFlowGraphUtil.createStackedTask(bpmnModel, stackedRelation.getResourceId());
        stackedRelation.setSelf(stackedTask);
        // As in initRelation, a virtual stack keeps its element without adding it to the process.
        if (!isVirtual)
            process.addFlowElement(stackedTask);
    }

    /**
     * 处理时堆叠后的关联关系处理
     * @see kd.bos.workflow.bizflow.graph.render.AbstractBillRelationGraphRender#afterHandleToBeStackedRelation(java.util.Map, kd.bos.workflow.bizflow.graph.model.BillRelation)
     */
    @Override
    protected void afterHandleToBeStackedRelation(Map<String, BillRelation> relMap, BillRelation relation) {
        super.afterHandleToBeStackedRelation(relMap, relation);

        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        // After the parent folds the relation into a stack, its flows from both lists and its own
        // element are removed from the process.
        for (SequenceFlow flow : relation.getSrcFlows()) {
            process.removeFlowElement(flow.getId());
        }

        for (SequenceFlow flow : relation.getTgtFlows()) {
            process.removeFlowElement(flow.getId());
        }

        process.removeFlowElement(relation.getResourceId(relMap));
    }

    /**
     * @see kd.bos.workflow.bizflow.graph.render.AbstractBillRelationGraphRender#disconnectSourceRelation(java.util.Map, kd.bos.workflow.bizflow.graph.model.BillRelation, kd.bos.workflow.bizflow.graph.model.BillRelation)
     */
    @Override
    protected int disconnectSourceRelation(Map<String, BillRelation> relMap, BillRelation relation,
        BillRelation source) {
        // Returns the utility's result unchanged; source and target disconnection differ only in
        // the final flag.
        return BizFlowGraphUtil.disconnectRelation(relMap, bpmnModel.getMainProcess(), relation, source, true);
    }

    /**
     * @see kd.bos.workflow.bizflow.graph.render.AbstractBillRelationGraphRender#disconnectTargetRelation(java.util.Map, kd.bos.workflow.bizflow.graph.model.BillRelation, kd.bos.workflow.bizflow.graph.model.BillRelation)
     */
    @Override
    protected void disconnectTargetRelation(Map<String, BillRelation> relMap, BillRelation relation,
        BillRelation target) {
        BizFlowGraphUtil.disconnectRelation(relMap, bpmnModel.getMainProcess(), relation, target, false);
    }

    /**
     * 堆叠关系的源关系处理(处理堆叠后的image)
     * @see kd.bos.workflow.bizflow.graph.render.AbstractBillRelationGraphRender#handleStackBillRelationSource(java.util.Map, int, kd.bos.workflow.bizflow.graph.model.StackedBillRelation, kd.bos.workflow.bizflow.graph.model.BillRelation)
     */
    @Override
    protected void handleStackBillRelationSource(Map<String, BillRelation> relMap, int index,
        StackedBillRelation stacked, BillRelation source) {
        SequenceFlow flow = createSequenceFlow(bpmnModel, source.getSelf(relMap), stacked.getSelf(relMap));
        // Connects the source to the stacked card at the given index in the stack's flows.
        BizFlowGraphUtil.connectRelation(relMap, bpmnModel.getMainProcess(), flow, stacked, source, index, true);
    }

    /**
     * 堆叠关系的目标关系处理
     * @see kd.bos.workflow.bizflow.graph.render.AbstractBillRelationGraphRender#handleStackBillRelationTarget(java.util.Map, kd.bos.workflow.bizflow.graph.model.StackedBillRelation, kd.bos.workflow.bizflow.graph.model.BillRelation)
     */
    @Override
    protected void handleStackBillRelationTarget(Map<String, BillRelation> relMap, StackedBillRelation stacked,
        BillRelation target) {
        SequenceFlow flow = createSequenceFlow(bpmnModel, stacked.getSelf(relMap), target.getSelf(relMap));
        BizFlowGraphUtil.connectRelation(relMap, bpmnModel.getMainProcess(), flow, stacked, target, false);
    }

    /**
     * @see kd.bos.workflow.bizflow.graph.render.AbstractBillRelationGraphRender#breakCycleElement(kd.bos.workflow.bizflow.graph.model.BillRelation, java.util.Map, java.util.List, kd.bos.workflow.bizflow.graph.model.BillRelation)
     */
    @Override
    protected void breakCycleElement(BillRelation relation, Map<String, BillRelation> relMap,
        List<BillRelation> targets, BillRelation element) {
        super.breakCycleElement(relation, relMap, targets, element);
        // Besides the parent's relation changes, the flow between relation and element is removed
        // from the process.
        BizFlowGraphUtil.disconnectRelation(relMap, bpmnModel.getMainProcess(), relation, element, false);
    }

    /**
     * 获取移动后的元素的位置，移动后的位置=移动前的位置+移动的距离
     *
     * @param node
     * @param distance
     * @return
     */
    protected int getAfterMovementLocation(BillRelation node, int distance) {
        // Example: a node at 120 moved by -36 ends at 84.
        return getNodeCrossAxisLocation(node) + distance;
    }

    /**
     * Cross-axis width of a node's whole subtree: a leaf counts its own width, and a parent counts
     * the sum of its non-shadow children plus one gap between each pair. Example: three 216-wide
     * leaves give 648 + 2 × 20 = 688.
     */
    protected int getNodeCrossAxisWholeWidth(BillRelation node) {
        List<BillRelation> targets = BizFlowGraphUtil.getNodeTargetsWithoutShadow(node);
        int size = targets.size();
        if (size < 1)
            return getNodeCrossAxisWidth(node);

        int sum = 0;
        for (BillRelation target : targets) {
            sum += getNodeCrossAxisWholeWidth(target);
        }

        sum += (size - 1) * getSpace();
        return sum;
    }

    /**
     * @Description: 添加下推关系图标和当前节点标记
     * @param bpmnModel
     * @param relMap
     * @param pluginMap
     * @param uniqueKey
     */
    protected void addIconToElement(BpmnModel bpmnModel, Map<String, BillRelation> relMap,
        Map<String, BillCardPlugin> pluginMap, String uniqueKey) {
        Map<String, BillRelation> nodeRelationMap = getNodeRelationMap(relMap);
        Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
        // Only the last outgoing flow of each flow node gets an icon, so each source card shows
        // one push-status icon.
        List<FlowNode> flowNodes = bpmnModel.getMainProcess().findFlowElementsOfType(FlowNode.class);
        for (FlowNode flowNode : flowNodes) {
            List<SequenceFlow> flows = flowNode.getOutgoingFlows();
            if (flows == null || flows.isEmpty())
                continue;
            createSequenceFlowIcon(flows.get(flows.size() - 1), nodeRelationMap, locationMap, pluginMap);
        }
        
        List<BillRelation> currentRelations = getCurrentBillRelation(relMap, uniqueKey);
        for (BillRelation relation : currentRelations) {
            // Stacked cards never get the current-node marker.
            if (relation instanceof StackedBillRelation) {
                continue;
            }
           createCurrentNodeIcon(relation.getSelf(relMap));
        }
    }

    protected List<BillRelation> getCurrentBillRelation(Map<String, BillRelation> relMap, String uniqueKey) {
        // An empty key marks nothing; otherwise every relMap value whose unique key matches is
        // collected.
        if (WfUtils.isEmpty(uniqueKey)) {
            return new ArrayList<>();
        }
        
        List<BillRelation> relations = new ArrayList<>(16);
        for (Map.Entry<String, BillRelation> entry : relMap.entrySet()) {
            BillRelation relation = entry.getValue();
            if (uniqueKey.equals(relation.getUniqueKey())) {
                relations.add(relation);
            }
        }
        return relations;
    }
    
    protected void createSequenceFlowIcon(SequenceFlow flow, Map<String, BillRelation> nodeRelationMap,
        Map<String, GraphicInfo> locationMap, Map<String, BillCardPlugin> pluginMap) {
        // 获取对应线的状态并添加icon
        GraphIcon icon = new GraphIcon();
        // The 24 by 24 icon describes the flow's source relation, looked up by the flow's source
        // reference.
        icon.setHeight(24);
        icon.setWidth(24);
        BillRelation relation = nodeRelationMap.get(flow.getSourceRef());
        icon.addIconData("type", relation.getStatus());
        icon.addIconData("entityNumber", relation.getEntityNumber());
        icon.addIconData("businessKey", relation.getBusinessKey());
        BillCardPlugin cardPlugin = pluginMap.get(relation.getEntityNumber());
        // A push-status plugin is attached only when the entity's card plugin supplies a valid
        // value.
        if (cardPlugin != null && ExternalInterfaceUtil.isValidValue(cardPlugin.getPushStatusPlugin())) {
            icon.addIconData("plugin", cardPlugin.getPushStatusPlugin());
        }
        if ("complete".equals(relation.getStatus())) {
            icon.setShape(FLOW_TIPS_COMPLETEICON);
            icon.addIconData("title", ResManager.loadKDString("下推已完成", "AbstractBillRelationGraphRender_3", "bos-wf-engine"));
        } else {
            icon.setShape(FLOW_TIPS_UNDERWAYICON);
            icon.addIconData("title", ResManager.loadKDString("下推进行中", "AbstractBillRelationGraphRender_4", "bos-wf-engine"));
        }

        // 计算icon的坐标
        GraphicInfo source = locationMap.get(flow.getSourceRef());
        GraphicInfo target = locationMap.get(flow.getTargetRef());
        String flowStyle = flow.getStyle();

        // The subclass sets the offset from the two boxes and the flow style; an icon left without
        // an offset is dropped.
        createIconGraphicOffset(icon, source, target, flowStyle);
        if (icon.getOffset() != null) {
            flow.setIcon(icon);
        }
    }
    
    private void createCurrentNodeIcon(FlowElement element) {
        GraphIcon icon = new GraphIcon();
        icon.setShape(CURRENTNODE_SIGN_ICON);
        icon.setHeight(32);
        icon.setWidth(32);
        // Shifts the 32 by 32 marker up and left by half its size.
        icon.setOffset(new GraphicOffset(-16, -16));
        element.setIcon(icon);
    }
    

    /**
     * Main-axis extent of a subtree: level cards plus one spacing between each pair. Example:
     * level 3 with 132-high cards and spacing s gives 396 + 2s.
     */
    protected int getNodeMainAxisWholeWidth(BillRelation node) {
        int level = getNodeLevel(node, 1);
        return getNodeMainAxisWidth(node) * level + (level - 1) * getNodeSpacing();
    }

    /**
     * A leaf counts 1. A non-leaf counts baseLevel on top of its deepest child. A virtual node
     * sets baseLevel to zero for itself and for the descendants it passes it to.
     */
    protected int getNodeLevel(BillRelation node, int baseLevel) {
        List<BillRelation> targets = node.getTargets();
        if (targets.isEmpty())
            return 1;

        if (node.isVirtual()) {
            baseLevel = 0;
        }

        int level = 1;
        for (BillRelation target : targets) {
            int childLevel = getNodeLevel(target, baseLevel);
            if (childLevel > level)
                level = childLevel;
        }

        return baseLevel + level;
    }

    /**
     * @Description: 创建流程的边
     * @param bpmnModel bpmn的数据对象
     * @param source 源元素
     * @param target 目标元素
     * @return 流程的边
     */
    protected SequenceFlow createSequenceFlow(BpmnModel bpmnModel, FlowElement source, FlowElement target) {
        // Overridable hook; by default it only delegates.
        return BizFlowGraphUtil.createSequenceFlow(bpmnModel, source, target);
    }

    /**
     * Drawing size used only to centre the root on the page.
     */
    protected abstract int getGraphWidth(BillRelation root);

    protected abstract int getGraphHeight(BillRelation root);

    /**
     * Spacing used for the virtual root offset and for main-axis subtree extents.
     */
    protected abstract int getNodeSpacing();

    /**
     * Must set the icon's offset, or leave it null to drop the icon.
     */
    protected abstract void createIconGraphicOffset(GraphIcon icon, GraphicInfo source, GraphicInfo target,
        String style);

    /**
     * 获取左右扩散后的位置，返回的是逻辑横轴坐标
     *
     * @param x
     * @return
     */
    protected int getLocationX(int x) {
        // Identity by default; a subclass can offset where a middle child sits relative to its
        // parent.
        return x;
    }
    
    /**
     * 获取左右扩散后的位置，返回的是逻辑纵轴坐标
     *
     * @param y
     * @return
     */
    protected int getLocationY(int y) {
        return y;
    }

    /**
     * 重置十字轴的位置
     *
     * @param x
     * @param y
     */
    protected abstract void resetCrossAxisLocation(int x, int y);

    /**
     * 获取节点的横轴长度
     *
     * @param node
     * @return 节点的横轴长度
     */
    protected abstract int getNodeCrossAxisWidth(BillRelation node);

    /**
     * 获取节点的纵轴长度
     *
     * @param node
     * @return
     */
    protected abstract int getNodeMainAxisWidth(BillRelation node);

    protected abstract int getNodeMainAxisWidth();

    protected abstract int getNodeCrossAxisWidth();

    /**
     * The cross-axis cursor that the child layout advances from one sibling to the next.
     */
    protected abstract int getCrossAxisLocation();

    protected abstract int getMainAxisLocation();

    protected abstract void setCrossAxisLocation(int location);

    protected abstract void setNodeMainAxisLocation(BillRelation node, int location);

    protected abstract void setNodeCrossAxisLocation(BillRelation node, int location);

    protected abstract void setNodeCrossAxisGraphicInfo(GraphicInfo graphicInfo, int location);

    protected abstract int getNodeCrossAxisLocation(BillRelation node);

    /**
     * Returns the new flow style, or null to keep the current one.
     */
    protected abstract String locationChanged(GraphicInfo source, GraphicInfo target, String style);

    protected int getSpace() {
        // Gap between sibling subtrees used throughout the layout.
        return DEFAULT_SPACE;
    }

}
