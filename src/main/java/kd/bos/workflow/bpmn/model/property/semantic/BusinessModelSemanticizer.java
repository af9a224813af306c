/*
 * Maps a business model code stored on a task node to its localized name, and convert passes the
 * whole value straight to translate. The six known codes come from YunzhijiaTask constants, null
 * stays null, and any other value is returned unchanged.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;

public class BusinessModelSemanticizer implements Semanticizer {
	
	private String path;
    
    public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public BusinessModelSemanticizer(String path){
        this.path = path;
    }


	// 处理流程任务环节扩展属性业务模式属性
	// 返回展示值
	
	@Override
	public String convert(String value, String elementType) {
        return translate(value);
	}


    @Override
    public String translate(String prop) {
    	// Returning early keeps the String switch from throwing on null.
    	if(prop == null){
    		return null;
    	}
    	switch (prop) {
    		case YunzhijiaTask.PASS_BY_ONE:
    	        return ResManager.loadKDString("一票通过", "BusinessModelSemanticizer_0","bos-wf-engine");
    		case YunzhijiaTask.ONE_VOTE_VETO:
    	        return ResManager.loadKDString("一票否决", "BusinessModelSemanticizer_1","bos-wf-engine");
    		case YunzhijiaTask.ALL_VOTE:
    	        return ResManager.loadKDString("全部投票", "BusinessModelSemanticizer_2","bos-wf-engine");
    		case YunzhijiaTask.VOTE_ON_PROPORTION:
    	        return ResManager.loadKDString("按投票比例", "BusinessModelSemanticizer_3","bos-wf-engine");
    		case YunzhijiaTask.VOTE_BY_PASS_PROPORTION:
    	        return ResManager.loadKDString("按通过比例", "BusinessModelSemanticizer_4","bos-wf-engine");
    		case YunzhijiaTask.CUSTOM:
    	        return ResManager.loadKDString("自定义业务模式", "BusinessModelSemanticizer_5","bos-wf-engine");
	        // An unrecognised code is shown as it is stored.
	        default:
	        	return prop;
        }
    }
}
