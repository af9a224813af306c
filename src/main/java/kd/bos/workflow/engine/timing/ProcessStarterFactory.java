/*
 * Picks the starter for a process type. The NoCodeFlow model type name gets the no-code starter,
 * and any other value, including null, gets the default starter.
 */
package kd.bos.workflow.engine.timing;

import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

public class ProcessStarterFactory {

    private ProcessStarterFactory() {};

    public static IProcessStarter getProcessStarter(String processType) {
        if (ModelType.NoCodeFlow.name().equals(processType)) {
            return new NoCodeProcessStarter();
        } else {
            return new DefaultProcessStarter();
        }
    }
}
