/*
 * Holds the string values for the enabled and disabled states of a dynamic configuration scheme.
 */
package kd.bos.workflow.engine.enumeration;

/**
 * 动态配置方案状态
 * 
 * 
 */
public final class DynamicConfigSchemeState
{
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";

    private DynamicConfigSchemeState()
    {
    }
}
