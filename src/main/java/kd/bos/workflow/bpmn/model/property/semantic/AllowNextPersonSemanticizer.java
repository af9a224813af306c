/*
 * Turns the JSON setting for naming later participants on a task node into a multi-line, localized
 * display text. convert reads four optional keys from the parsed value: the scene, the assignment
 * way, a JSON map of chosen nodes and a re-entry flag. It builds one line for each and calls
 * translate to swap keys and code values for resource strings. translate returns any string it
 * does not recognise unchanged, so node names and the on/off label pass through it as they are.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.AllowNextPersonSetting;

public class AllowNextPersonSemanticizer implements Semanticizer {
	
    private String path;
        
    public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public AllowNextPersonSemanticizer(String path){
        this.path = path;
    }

	// 处理流程任务环节属性中的指定后续参与人属性
	// 返回展示值
	private static final String ALLOW_NEXT_PERSON_WAY_ASSIGN = "allowNextPersonWayAssign";
	private static final String ALLOW_NEXT_PERSON_SCENE = "allowNextPersonScene";
	private static final String REASSIGNPERSON = "reAssignPerson";
	private static final String SCENENEXTNODEASSIGNVALUE = "sceneNextNodeAssignValue";
	
	@Override
	public String convert(String value, String elementType) {
	    StringBuilder showValue = null;
	    JsonNode valueNode = BpmnDiffUtil.getNode(value);
	    
    	// 场景选择
        JsonNode sceneNode = valueNode.get(ALLOW_NEXT_PERSON_SCENE);
        // An absent key leaves the local null, and translate(null) returns null, which
        // StringBuilder appends as the text null.
        String scene = null;
        if(sceneNode != null){
        	scene = sceneNode.asText();
        }

        // 处理方式
        JsonNode wayAssignNode = valueNode.get(ALLOW_NEXT_PERSON_WAY_ASSIGN);
        String wayAssign = null;
        if(wayAssignNode != null){
        	wayAssign = wayAssignNode.asText();
        }
        
        // 指定的节点 name
        JsonNode assignNodes = valueNode.get(SCENENEXTNODEASSIGNVALUE);
        String assignNode = null;
        StringBuilder nodeNameBuilder = new StringBuilder();
        if(assignNodes != null){
        	assignNode = assignNodes.asText();
        	// The key holds a JSON string that itself encodes a map, and only its values, the node
        	// names, are used. Each name is followed by the 、 separator, so for values A and B the
        	// builder holds A、B、.
        	Map<String, String> nextNodeObject = (Map<String, String>)SerializationUtils.fromJsonString(assignNode, Map.class);
        	for (Map.Entry<String, String> entry : nextNodeObject.entrySet()) {
        		String nodeName = entry.getValue();
        		nodeNameBuilder.append(nodeName);
        		nodeNameBuilder.append("、");
			}
        }
        
        // 再次进入本节点是否无需指定参与人
        JsonNode reAssignPersonNodes = valueNode.get(REASSIGNPERSON);
        String reAssignPerson = null;
        if(reAssignPersonNodes != null){
        	reAssignPerson = reAssignPersonNodes.asText();
        	// Boolean.valueOf is true only for the text true in any letter case, so any other
        	// text, including an empty one, shows the off label.
        	Boolean reAssignPersonFlag = Boolean.valueOf(reAssignPerson);
        	if(reAssignPersonFlag){
        		reAssignPerson = ResManager.loadKDString("开", "ModelModifyLogEntityImpl_0","bos-wf-engine");
        	}else{
            	reAssignPerson = ResManager.loadKDString("关", "ModelModifyLogEntityImpl_1","bos-wf-engine");
        	}
        }
        
        // 处理成展示值，场景、节点、方式、再次进入设置各占一行
        StringBuilder sb = new StringBuilder();
    	// The scene line is always written, even when the scene key was absent.
    	sb.append(translate(ALLOW_NEXT_PERSON_SCENE)).append("：").append(translate(scene)).append("\n");
    	if(nodeNameBuilder.length()>0){
            // Dropping the last character removes the trailing 、, so A、B、 becomes A、B. The length
            // guard keeps substring from being called with an end index of -1 on an empty builder.
            String finalNodeName = nodeNameBuilder.substring(0, nodeNameBuilder.length()-1);
            sb.append(finalNodeName);
            sb.append("\n");
    	}
    	sb.append(translate(ALLOW_NEXT_PERSON_WAY_ASSIGN)).append("：").append(translate(wayAssign));
		sb.append("\n");
		// The re-entry line is written only when the key was present, and translate returns the
		// on/off label through its default case. No newline follows this last line.
		if(reAssignPerson != null){
			sb.append(translate(REASSIGNPERSON)).append("：").append(translate(reAssignPerson));
		}
        showValue = sb;
        return showValue.toString();
	    
	}


    @Override
    public String translate(String prop) {
    	// A switch on a null String throws NullPointerException, so null is returned before the
    	// switch.
    	if(prop == null){
    		return null;
    	}
    	switch (prop) {
	    	case ALLOW_NEXT_PERSON_SCENE:
	    		return ResManager.loadKDString("场景",
	                        "AllowNextPersonSemanticizer_6","bos-wf-engine");
	    	case ALLOW_NEXT_PERSON_WAY_ASSIGN:
	    		return ResManager.loadKDString("方式", 
	                        "AllowNextPersonSemanticizer_7","bos-wf-engine");
            case AllowNextPersonSetting.SCENENEXTNODEONLY:
                return ResManager.loadKDString("仅下一步节点", 
                        "AllowNextPersonSemanticizer_0","bos-wf-engine");
            case AllowNextPersonSetting.SCENENEXTNODEASSIGN:
                return ResManager.loadKDString("后续节点（仅支持PC端）",
                        "AllowNextPersonSemanticizer_1", "bos-wf-engine");
            case AllowNextPersonSetting.WAYASSIGNWHENALLOW:
                return ResManager.loadKDString("总是指定",
                        "AllowNextPersonSemanticizer_2", "bos-wf-engine");
            case AllowNextPersonSetting.WAYASSIGNWHENEMPTY:
                return ResManager.loadKDString("参与人为空时指定",
                        "AllowNextPersonSemanticizer_3", "bos-wf-engine");
            case AllowNextPersonSetting.WAYASSIGNWHENMUL:
                return ResManager.loadKDString("参与人是多人时指定",
                        "AllowNextPersonSemanticizer_4", "bos-wf-engine");
            case AllowNextPersonSetting.WAYASSIGNMULTIOREMPTY:
                return ResManager.loadKDString("参与人是多人或为空时指定",
                        "AllowNextPersonSemanticizer_5", "bos-wf-engine");
            case REASSIGNPERSON:
                return ResManager.loadKDString("再次进入本节点无需指定下一步（后续）节点参与人",
                        "AllowNextPersonSemanticizer_8", "bos-wf-engine");
            // Unknown props, such as node names or already localized labels, come back unchanged.
            default:
                return prop;
        }
    }

}
