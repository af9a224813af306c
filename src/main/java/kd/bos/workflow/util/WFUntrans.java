/*
 * Holds an HTML paragraph style prefix that is left open at its text-indent value.
 */
package kd.bos.workflow.util;

/**
 * 多语言国际化/方便搜索还原的硬编码
 */
public class WFUntrans {
    public static final String parseLogStyle = "<p style=\"font-size:12px;color:#666666;line-height:21px;font-family:'微软雅黑';word-break:break-all;text-indent:";
}
