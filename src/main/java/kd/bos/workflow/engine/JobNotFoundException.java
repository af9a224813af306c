package kd.bos.workflow.engine;

import kd.bos.workflow.exception.WFObjectNotFoundException;

/**
 * No job was found with the given id.
 */
public class JobNotFoundException extends WFObjectNotFoundException {

    private static final long serialVersionUID = 1L;

    public JobNotFoundException(Long jobId) {
        // A null id reads as 'null' in the message.
        super("No job found with id '" + jobId + "'.", Object.class);
    }
}
