package kd.bos.workflow.bpmn.model.property.semantic;

/**
 * Turns a stored BPMN property value into readable text for a given property path.
 */
public interface Semanticizer {

    /**
     * 蓝色要素转化
     * 返回格式化后的数据
     * @param value 原始数据值，注意复杂数据结果是json字符串
     * @return 格式化后值
     */
    String convert(String value, String attributeName);

    /**
     * Maps one raw code or key to its display label.
     */
    String translate(String prop);
}
