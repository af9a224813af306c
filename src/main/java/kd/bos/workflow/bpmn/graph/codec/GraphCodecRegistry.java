/*
 * Maps model classes and stencil-type names to codec instances through two static tables that are
 * filled once when the class loads. Each codec is created once and shared between its class key
 * and any string keys; for example, five start-event names and the StartEvent class all resolve to
 * the same StartEventCodec, and that codec is shared by every caller. Both lookups fall back to
 * the generic codec registered under Object.class, so neither returns null.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.ArrayList;
import java.util.Hashtable;

import kd.bos.workflow.bpmn.graph.model.GraphRectangle;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoMicroServiceTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CompensateTask;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.EventSubProcess;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.InclusiveGateway;
import kd.bos.workflow.bpmn.model.JudgeTask;
import kd.bos.workflow.bpmn.model.Lane;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.Pool;
import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;

/**
 * GraphCodecRegistry用来管理编解码器。
 * 
 */
public class GraphCodecRegistry {

    /**
     * Lookup is by exact runtime class. A subclass that is not listed here gets the generic Object
     * codec, not the codec of its superclass.
     */
    protected static Hashtable<Class<?>, GraphObjectCodec> codecs = new Hashtable<Class<?>, GraphObjectCodec>();
    /**
     * Keyed by stencil type name. The geometry and rectangle codecs have no entry here, so they
     * can be reached only by class.
     */
    protected static Hashtable<String, GraphObjectCodec> strCodecs = new Hashtable<String, GraphObjectCodec>();

    static {

        // 添加特殊集合编解码
        codecs.put(ArrayList.class, new GraphObjectCodec("Array"));
        // This entry is the fallback that both getCodec methods return when nothing matches, so it
        // must stay registered.
        codecs.put(Object.class, new GraphObjectCodec("Object"));

        // Created once and reused as the value under several keys below.
        GraphModelCodec modelCodec = new GraphModelCodec();
        GraphProcessCodec processCodec = new GraphProcessCodec();
        GraphGeometryCodec geometryCodec = new GraphGeometryCodec();
        GraphRectangleCodec rectangleCodec = new GraphRectangleCodec();

        SequenceFlowCodec sequenceFlowCodec = new SequenceFlowCodec();
        StartEventCodec startEventCodec = new StartEventCodec();
        EndEventCodec endEventCodec = new EndEventCodec();
        UserTaskCodec userTaskCodec = new UserTaskCodec();
        YunzhijiaTaskCodec yunzhijiaTaskCodec = new YunzhijiaTaskCodec();
        AuditTaskCodec auditTaskCodec = new AuditTaskCodec();
        NotifyTaskCodec notifyTaskCodec = new NotifyTaskCodec();
        AutoTaskCodec autoTaskCodec = new AutoTaskCodec();
        RPATaskCodec rpaTaskCodec = new RPATaskCodec();
        EventSubProcessCodec eventSubProcessCodec = new EventSubProcessCodec();
        BoundaryEventCodec boundaryEventCodec = new BoundaryEventCodec();
        WaitTaskCodec waitTaskCodec = new WaitTaskCodec();
        BroadcastTaskCodec broadcastTaskCodec = new BroadcastTaskCodec();
        GatewayCodec gatewayCodec = new GatewayCodec();
        CallActivityCodec callActivityCodec = new CallActivityCodec();
        BillTaskCodec billTaskCodec = new BillTaskCodec();
        AutoMicroServiceTaskCodec autoMicroServiceCodec = new AutoMicroServiceTaskCodec();
        JudgeTaskCodec judgeTaskCodec = new JudgeTaskCodec();
        PoolCodec poolCodec = new PoolCodec();
        LaneCodec laneCodec = new LaneCodec();
        CompensateTaskCodec compensateCodec = new CompensateTaskCodec();
        

        codecs.put(BpmnModel.class, modelCodec);
        codecs.put(kd.bos.workflow.bpmn.model.Process.class, processCodec);
        codecs.put(GraphicInfo.class, geometryCodec);
        codecs.put(GraphRectangle.class, rectangleCodec);
        codecs.put(SequenceFlow.class, sequenceFlowCodec);
        codecs.put(StartEvent.class, startEventCodec);
        codecs.put(EndEvent.class, endEventCodec);
        codecs.put(UserTask.class, userTaskCodec);
        codecs.put(YunzhijiaTask.class, yunzhijiaTaskCodec);
        codecs.put(AuditTask.class, auditTaskCodec);
        codecs.put(NotifyTask.class, notifyTaskCodec);
        codecs.put(AutoTask.class, autoTaskCodec);
        codecs.put(RPATask.class, rpaTaskCodec);
        codecs.put(EventSubProcess.class, eventSubProcessCodec);
        codecs.put(BoundaryEvent.class, boundaryEventCodec);
        codecs.put(WaitTask.class, waitTaskCodec);
        codecs.put(BroadcastTask.class, broadcastTaskCodec);
        // Of the gateway classes, only InclusiveGateway is mapped. Any other gateway class
        // resolves to the Object fallback.
        codecs.put(InclusiveGateway.class, gatewayCodec);
        codecs.put(CallActivity.class, callActivityCodec);
        codecs.put(BillTask.class, billTaskCodec);
        codecs.put(AutoMicroServiceTask.class, autoMicroServiceCodec);
        codecs.put(JudgeTask.class, judgeTaskCodec);
        codecs.put(Pool.class, poolCodec);
        codecs.put(Lane.class, laneCodec);
        codecs.put(CompensateTask.class, compensateCodec);
        
        

        strCodecs.put(GraphCodecConstants.BPMNMODEL, modelCodec);
        // EventSubProcess and BpmnModel's other class-only codecs have no name keys besides those
        // listed, so an unlisted name such as "EventSubProcess" gets the fallback codec.
        strCodecs.put("Process", processCodec);
        
        // All five start-event variants share the same codec instance, as do the four end-event
        // variants below.
        strCodecs.put("StartNoneEvent", startEventCodec);
        strCodecs.put("StartTimerEvent", startEventCodec);
        strCodecs.put("StartMessageEvent", startEventCodec);
        strCodecs.put("StartSignalEvent", startEventCodec);
        strCodecs.put("StartErrorEvent", startEventCodec);
        
        strCodecs.put("EndNoneEvent", endEventCodec);
        strCodecs.put("EndErrorEvent", endEventCodec);
        strCodecs.put("EndCancelEvent", endEventCodec);
        strCodecs.put("EndTerminateEvent", endEventCodec);
        
        strCodecs.put("UserTask", userTaskCodec);
        strCodecs.put("AuditTask", auditTaskCodec);
        strCodecs.put("NotifyTask", notifyTaskCodec);
        strCodecs.put("YunzhijiaTask", yunzhijiaTaskCodec);
        
        strCodecs.put("SequenceFlow", sequenceFlowCodec);
        
        strCodecs.put("BillTask", billTaskCodec);
        strCodecs.put("AutoTask", autoTaskCodec);

        strCodecs.put("Pool", poolCodec);
        strCodecs.put("Lane", laneCodec);
        strCodecs.put("RPATask", rpaTaskCodec);
        
        // Six boundary-event variants map to the single BoundaryEventCodec.
        strCodecs.put("BoundaryTimerEvent", boundaryEventCodec);
        strCodecs.put("BoundaryErrorEvent", boundaryEventCodec);
        strCodecs.put("BoundarySignalEvent", boundaryEventCodec);
        strCodecs.put("BoundaryMessageEvent", boundaryEventCodec);
        strCodecs.put("BoundaryCancelEvent", boundaryEventCodec);
        strCodecs.put("BoundaryCompensateEvent", boundaryEventCodec);
        strCodecs.put("WaitTask", waitTaskCodec);
        strCodecs.put("BroadcastTask", broadcastTaskCodec);
        strCodecs.put("AutoMicroServiceTask", autoMicroServiceCodec);
        strCodecs.put("JudgeTask", judgeTaskCodec);
        strCodecs.put("InclusiveGateway", gatewayCodec);
        strCodecs.put("CallActivity", callActivityCodec);
        strCodecs.put("CompensateTask", compensateCodec);
        
    }

    /**
     * Exact-class match first, then the Object.class entry. Since the static block always
     * registers that entry, the result is never null.
     */
    public static GraphObjectCodec getCodec(Class<?> clazz) {
        GraphObjectCodec codec = codecs.get(clazz);
        if (codec != null) {
            return codec;
        }
        return codecs.get(Object.class);
    }

	/**
	 * Hashtable.get throws NullPointerException for a null key, so stencilType must not be null.
	 */
	public static GraphObjectCodec getCodec(String stencilType) {
		GraphObjectCodec codec = strCodecs.get(stencilType);
		if (codec != null) {
			return codec;
	    }
		return codecs.get(Object.class);
	}
	
}
