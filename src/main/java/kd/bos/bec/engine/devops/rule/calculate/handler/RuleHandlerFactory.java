package kd.bos.bec.engine.devops.rule.calculate.handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a deal option name to a single shared handler instance. Handlers are reused across calls,
 * so they must keep no per-call state.
 */
public class RuleHandlerFactory {

    private RuleHandlerFactory() {
    }

    private static final Map<String, IRuleHandler> ruleHandlers = new HashMap<>(16);

    static {
        ruleHandlers.put("suspendSub", new SuspendSubHandler());
        ruleHandlers.put("isolateSlowqueue", new IsolateSlowQueueHandler());
        ruleHandlers.put("noRetry", new NoRetryHandler());
    }

    public static IRuleHandler getRuleHandler(String dealOption) {
        // An unknown or null option returns null, and callers here call the result without
        // checking it.
        return ruleHandlers.get(dealOption);
    }
}
