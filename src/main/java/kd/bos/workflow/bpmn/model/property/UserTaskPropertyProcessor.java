/*
 * Reads any user task property by key through the generic reflective reader.
 */
package kd.bos.workflow.bpmn.model.property;

public class UserTaskPropertyProcessor implements ISpecialPropertyProcessor {

    @Override
    public Object getProperty(Object obj, String key) {
    	return SpecialPropertyUtil.getObjectProperty(obj, key);
    }

}
