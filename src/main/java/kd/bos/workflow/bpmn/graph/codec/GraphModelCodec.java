/*
 * Encodes a whole BpmnModel into an mxGraphModel XML element. It writes a grid attribute, then a
 * root element holding a base mxCell, the main process cell, pools with their lanes, and flow
 * elements, handing each object to the codec the registry returns for its class. All cells are
 * written as flat siblings under root. Nesting is carried only by the parent id that each child
 * codec reads from the shared context, so ctx.setCurrentNodeParent must be set before every encode
 * call. It also gives a new model a canvas location at the origin with the default canvas size.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Lane;
import kd.bos.workflow.bpmn.model.Pool;
import kd.bos.workflow.bpmn.model.Process;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * @Description 图模型编码器
 */
public class GraphModelCodec extends GraphObjectCodec {

    public GraphModelCodec() {
        super("mxGraphModel");
    }

    /**
     * 初始化图配置属性
     * 
     * @param graph
     * @param ctx
     */
    protected void initGraphConfig(Element graph, GraphCodecContext ctx) {
        // Only GRID_ENABLED is read. A missing key writes grid "0", and a present value is cast
        // directly, so it is expected to be a Boolean.
        Map<String, Object> config = ctx.getConfig();
        Object obj = config.get(GraphCodecConstants.GRID_ENABLED);
        if (null != obj) {
            boolean val = (boolean)obj;
            graph.addAttribute("grid", val ? "1" : "0");
        } else {
            graph.addAttribute("grid", "0");
        }

    }

    @Override
    protected void encodeObject(GraphCodecContext ctx, Object obj, Node node) {
        // Only a BpmnModel produces content, so any other object leaves the mxGraphModel element
        // created by encode empty.
        if (obj instanceof BpmnModel) {
            // 本层元素生成器只负责图设置和根元素(root)的生成，不负责工作流过程节点的生成
            if ((null == node) || (node.getNodeType() != Node.ELEMENT_NODE)) {
                // Attributes and children can only be added to an element, so a null or
                // non-element node is left alone.
                return;
            }

            Element elm = (Element)node;
            // 设置图配置属性
            initGraphConfig(elm, ctx);
            // 创建根元素(root)
            Element root = elm.addElement("root");
            // 配置方案，记录时间
            if (ctx.isConfigScheme()) {
                // The timestamp is in milliseconds since the epoch and is written as an XML
                // comment, so it adds no cell.
                root.addComment(String.format("Time: %s", System.currentTimeMillis()));
            }
            // 创建根节点(mxCell)
            GraphCodecUtils.appendNode(root, "mxCell", GraphCodecConstants.FIRST_CELL_ID);

            // 编码子元素
            encodeChildren(root, ctx);
        }
    }

    /**
     * 编码子元素
     * 
     * @param root
     * @param ctx
     */
    protected void encodeChildren(Element root, GraphCodecContext ctx) {
        // 过程
        encodeProcess(root, ctx);
        // 单元格元素
        encodeCells(root, ctx);
    }

    /**
     * 编码过程元素
     * 
     * @param root
     * @param ctx
     */
    protected void encodeProcess(Element root, GraphCodecContext ctx) {
        // The main process is encoded once, directly under root, before any pool, lane or element
        // cell.
        Process process = ctx.getModel().getMainProcess();
        // The codec is chosen by the runtime class, so a Process subclass gets whatever codec is
        // registered for that subclass.
        GraphObjectCodec processCodec = GraphCodecRegistry.getCodec(process.getClass());
        processCodec.encode(ctx, process, root);
    }

    /**
     * 编码单元格（包括泳道、流程节点）
     * 
     * @param root
     * @param ctx
     */
    protected void encodeCells(Element root, GraphCodecContext ctx) {
        BpmnModel bpmnModel = ctx.getModel();
        // 提取泳池
        List<Pool> pools = bpmnModel.getPools();
        // With a null or empty pool list, every element of the main process is encoded with the
        // process as parent, and the lane pass is skipped.
        if ((null == pools) || pools.isEmpty()) {
            // 不存在泳池集，当前只有一个流程过程
            encodeProcessElements(bpmnModel.getMainProcess(), root, ctx);

            return;
        }

        // 首先，编码所有泳池
        for (Pool pool : pools) {
            // 泳池编码
            GraphObjectCodec poolCodec = GraphCodecRegistry.getCodec(pool.getClass());
            // 设置泳道父节点
            ctx.setCurrentNodeParent(GraphCodecConstants.PROCESS_ITEMID);
            // PoolCodec also encodes the pool's lanes and leaves the context parent set to that
            // pool's id, which is why the parent is reset before each pool.
            poolCodec.encode(ctx, pool, root);
        }

        // Maps each process to the ids of its elements not yet placed in a lane. If getProcess
        // returns the same process for two pools, the set is built once and shrunk by the lanes of
        // both.
        Map<Process, Set<String>> map = new HashMap<>();
        // 然后，编码泳道
        for (Pool pool : pools) {
            // 提取流程集
            Process process = bpmnModel.getProcess(pool.getId());
            Set<String> ids = map.get(process);
            if (null == ids) {
                // The set starts as a fresh mutable copy of every element id in the process.
                ids = getProcessElementsIds(process);
                // 存入集合
                map.put(process, ids);
            }

            List<Lane> lanes = process.getLanes();
            for (Lane lane : lanes) {
                // 确认流程过程泳池下的泳道
                if (pool.getId().equals(lane.getPoolRef())) {
                    // 泳池内存所有泳道需继续编码该泳道下所包含的流程节点
                    encodeLaneElements(ctx, lane, root);

                    // 去掉泳道内的流程元素Id，最后剩余的流程节点就是不存在泳道的“独立”的流程节点
                    ids.removeAll(lane.getFlowReferences());
                    // Example: the process holds A, B, C and flow F, and the lane references A and
                    // B with pool flow F. The set is left as {C}, and C is encoded later as a free
                    // element.
                    ids.removeAll(lane.getBeloneToPoolFlows());
                }
            }
        }

        // 最后，编码不在泳道内的独立流程节点
        for (Entry<Process, Set<String>> entry : map.entrySet()) {
            Set<String> elementIds = entry.getValue();
            // An empty set means every element was placed in a lane. It must be skipped, because
            // an empty set passed to encodeProcessElements disables the filter and would encode
            // every element again.
            if ((null == elementIds) || elementIds.isEmpty()) {
                continue;
            }

            // 编码独立的流程节点
            encodeProcessElements(entry.getKey(), elementIds, root, ctx);
        }

    }

    /**
     * 编码过程节点元素(流程、节点)
     * 
     * @param process
     * @param root
     * @param ctx
     */
    protected void encodeProcessElements(Process process, Element root, GraphCodecContext ctx) {
        // A null id set means no filtering, so every element of the process is encoded.
        encodeProcessElements(process, null, root, ctx); 
    }
    
    /**
     * 编码过程节点元素(流程、节点)
     * 
     * @param process
     * @param ids
     * @param root
     * @param ctx
     */
    protected void encodeProcessElements(Process process, Set<String> ids, Element root, GraphCodecContext ctx) {
        Collection<FlowElement> elements = process.getFlowElements();
        for (FlowElement element : elements) {
            // 如果ids不为空，则筛选元素Id
            if((null != ids) && !ids.isEmpty() && !ids.contains(element.getId())) {
            	continue;
            }
            
            // 过程和节点
            // 节点编码
            GraphObjectCodec codec = GraphCodecRegistry.getCodec(element.getClass());
            // 设置流程节点父节点
            ctx.setCurrentNodeParent(process.getResourceId());
            // The parent is set again for each element because other codecs change this shared
            // value, and getParentContainerId reads it before looking at the element's own
            // container.
            codec.encode(ctx, element, root);
            // 创建图标节点
            createGraphIcon(root, ctx, element);
        }
    }
    
    /**
     * 创建图标节点
     * 
     * @param root
     * @param ctx
     * @param element
     */
    protected void createGraphIcon(Element root, GraphCodecContext ctx, FlowElement element) {
        // An element without an icon gets no extra cell.
        GraphIcon icon = element.getIcon();
        if(null == icon) {
            return;
        }
        
        // 创建节点
        Element child = root.addElement("mxCell");
        // The icon cell id is the element id plus "_child" (element "task1" gives "task1_child"),
        // and its parent attribute points at the element's cell.
        child.addAttribute("id", String.format("%s_child", element.getId()));
        child.addAttribute("parent", element.getId());
        child.addAttribute("vertex", "1");
        child.addAttribute("style", icon.getStyle());
        
        // 属性
        Map<String, String> datas = icon.getIconDatas();
        // An empty data map writes no properties Object. The map itself must be non-null.
        if(!datas.isEmpty()) {
            Element props = child.addElement("Object");
            for(Entry<String, String> entry : datas.entrySet()) {
                props.addAttribute(entry.getKey(), entry.getValue());
            }
            
            // "as" marks the Object as the cell's properties value, the same convention
            // GraphProcessCodec uses.
            props.addAttribute("as", "properties");
        }
        
        // 位置
        GraphCodecRegistry.getCodec(GraphicInfo.class).encode(ctx, icon.getGraphicInfo(), child);
    }

    /**
     * 泳道内节点编码
     * 
     * @param ctx
     * @param lane
     * @param root
     */
    protected void encodeLaneElements(GraphCodecContext ctx, Lane lane, Node root) {
        List<String> references = lane.getFlowReferences();
        // 提取归属于泳池的顺序流
        List<String> poolFlows = lane.getBeloneToPoolFlows();

        BpmnModel bpmnModel = ctx.getModel();
        // The process is looked up by the lane's pool ref. encodeCells only calls this for lanes
        // whose poolRef equals the pool id, so it matches the process that encodeCells fetched.
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getProcess(lane.getPoolRef());

        // Output follows the process's element order, not the order of the lane's reference list.
        List<FlowElement> elements = process.getFlowElementList();
        for (FlowElement element : elements) {
            // An id found in the lane references gets the lane as parent and is encoded only once,
            // even if it is also listed as a pool flow. Ids in neither list are skipped here.
            if (references.contains(element.getId())) {
                GraphObjectCodec codec = GraphCodecRegistry.getCodec(element.getClass());
                // 设置流程节点父节点
                ctx.setCurrentNodeParent(lane.getId());
                codec.encode(ctx, element, root);
            } else if (poolFlows.contains(element.getId())) {
                // Pool flows go into this branch only when the lane does not reference them.
                GraphObjectCodec codec = GraphCodecRegistry.getCodec(element.getClass());
                // 设置流程节点父节点（对于Pool内的顺序流，其设置的父元素则是Pool）
                ctx.setCurrentNodeParent(lane.getPoolRef());
                codec.encode(ctx, element, root);
            }
        }
    }

    /**
     * 获取流程节点Ids
     * 
     * @param process
     * @return
     */
    protected Set<String> getProcessElementsIds(kd.bos.workflow.bpmn.model.Process process) {
        // A new set is returned each time because encodeCells removes ids from it.
        Collection<FlowElement> elements = process.getFlowElements();
        Set<String> ids = new HashSet<>(elements.size());
        for (FlowElement element : elements) {
            ids.add(element.getId());
        }

        return ids;
    }

    @Override
    protected int getHeight(GraphCodecContext context) {
        // Canvas size comes from fixed defaults for every model type, replacing the base class's
        // per-model-type node sizes.
        return GraphCodecConstants.DEFAULT_CANVAS_HEIGHT;
    }

    @Override
    protected int getWidth(GraphCodecContext context) {
        return GraphCodecConstants.DEFAULT_CANVAS_WIDTH;
    }

    @Override
    protected int getX() {
        return 0;
    }

    @Override
    protected int getY() {
        return 0;
    }

    @Override
    protected BpmnModel create() {
        // Used by the inherited initDefaultElement. initiation here works on the context's model
        // instead of this new one.
        BpmnModel model = new BpmnModel();

        return model;
    }

    @Override
    public BpmnModel initiation(ElementType elementType, GraphCodecContext context) {
        // Unlike the base version, this passes the context's existing model rather than a created
        // one, so that model receives the canvas location.
        return initiation(context.getModel(), elementType, context);
    }

    @Override
    protected BpmnModel initiation(Object obj, ElementType elementType, GraphCodecContext context) {
        super.initiation(obj, elementType, context);
        // Runs after super so the location is set on the same model that becomes currentObj.
        setGraphicInfo(context);

        return context.getModel();
    }

    // 设置图的位置
    private void setGraphicInfo(GraphCodecContext context) {
        BpmnModel bpmnModel = context.getModel();
        GraphicInfo graphic = new GraphicInfo();
        // Example: x and y are 0, and width and height are DEFAULT_CANVAS_WIDTH and
        // DEFAULT_CANVAS_HEIGHT, whatever the model type.
        graphic.setX(getX());
        graphic.setY(getY());
        graphic.setHeight(getHeight(context));
        graphic.setWidth(getWidth(context));

        bpmnModel.setLocation(graphic);
    }
}
