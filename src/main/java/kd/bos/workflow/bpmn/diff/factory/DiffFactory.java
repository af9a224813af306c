/*
 * Builds a diff engine per format: JSON yields a new JsonDiff, and any other value, null included,
 * yields a new XmlDiff.
 */
package kd.bos.workflow.bpmn.diff.factory;

import kd.bos.workflow.bpmn.diff.IDiff;
import kd.bos.workflow.bpmn.diff.JsonDiff;
import kd.bos.workflow.bpmn.diff.XmlDiff;
import kd.bos.workflow.bpmn.diff.enumeration.DiffType;

public class DiffFactory {
    
    private static DiffFactory factory;
    
    private DiffFactory() {
        
    }
    
    /**
     * Lazily creates one shared factory; synchronization keeps concurrent first calls from making
     * two.
     */
    public static synchronized DiffFactory getInstance() {
        if (factory == null) {
            factory = new DiffFactory();
        }
        return factory;
    }

    public static IDiff getDiff(DiffType type) {
        if (DiffType.JSON == type) {
            return new JsonDiff();
        }
        return new XmlDiff();
    }

}
