/*
 * Renders a collected log context to text, optionally with a prepared participant-name lookup.
 */
package kd.bos.workflow.engine.impl.log;

import java.util.Map;

public interface IParseLog {
    String parseLog(LogContext logContext, Map<String, Map<Long, String>> participant);
    String parseLog(LogContext logContext);
}
