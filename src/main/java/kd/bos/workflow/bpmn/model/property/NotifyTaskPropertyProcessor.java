/*
 * Reads a property of a notify task object by key, returning null whenever the lookup throws.
 */
package kd.bos.workflow.bpmn.model.property;

public class NotifyTaskPropertyProcessor implements ISpecialPropertyProcessor {
	@Override
	public Object getProperty(Object obj, String key) {
        try {
        	return SpecialPropertyUtil.getObjectProperty(obj, key);
        } catch(Exception e) {
            return null;
        }
	}

}
