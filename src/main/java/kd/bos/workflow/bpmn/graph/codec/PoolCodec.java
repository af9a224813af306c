/*
 * Encodes a Pool cell through the inherited cell encoding, then encodes each lane of the pool's
 * process whose poolRef matches the pool id. Lanes are added as siblings of the pool element,
 * under its parent, with the pool id set as their parent in the context.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.List;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Lane;
import kd.bos.workflow.bpmn.model.Pool;
import kd.bos.workflow.bpmn.model.Process;

import org.dom4j.Node;

/**
 * @Description 泳池编码器
 */
public class PoolCodec  extends GraphCellCodec {
	@Override
	protected String getType() {
		return "Pool";
	}

	@Override
	protected void encodeObject(GraphCodecContext ctx, Object obj, Node node) {
		// The pool's own cell is written before its lanes.
		super.encodeObject(ctx, obj, node);
		
	    if(obj instanceof Pool) {
			// 编码到节点下
			Pool pool = (Pool)obj;
			BpmnModel bpmnModel = ctx.getModel();
			// 提取流程集
			Process process = bpmnModel.getProcess(pool.getId());
			// The process is fetched by pool id, and only lanes whose poolRef equals that id are
			// encoded.
			List<Lane> lanes = process.getLanes();
			for (Lane lane : lanes) {
				// 确认流程过程泳池下的泳道
				if (pool.getId().equals(lane.getPoolRef())) {
					// 泳道编码
					GraphObjectCodec laneCodec = GraphCodecRegistry.getCodec(lane.getClass());
					// 设置泳道父节点
					ctx.setCurrentNodeParent(pool.getId());
					// Lanes are added to the pool element's parent, so they sit flat beside the
					// pool. The context parent is left as the pool id afterwards.
					laneCodec.encode(ctx, lane, node.getParent());
				}
			}
		    
	    }
	}

	@Override
	protected String getGroup() {
		return "FlowControl";
	}

	@Override
	protected Pool create() {
		return new Pool();
	}
}
