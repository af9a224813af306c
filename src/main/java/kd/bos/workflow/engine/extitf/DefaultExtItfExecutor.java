/*
 * Fallback executor that ignores its input and always returns null.
 */
package kd.bos.workflow.engine.extitf;

public class DefaultExtItfExecutor implements IExternalInterfaceExecutor
{

    @Override
    public Object execute(ExtItfCallerType type, Object value, Object... args)
    {
        return null;
    }

}
