/*
 * Gathers the string keys under which a model's data is stored as JSON: identity and descriptive
 * fields, rendered and graph payloads in several formats, and diff and patch content. The private
 * constructor keeps the class from being instantiated.
 */
package kd.bos.workflow.bpmn.converter.constants;

public final class ModelDataJsonConstants {
	
	private ModelDataJsonConstants() {}

	public static final String MODEL_ID = "modelId";
	public static final String MODEL_NAME = "name";
	public static final String MODEL_REVISION = "revision";
	public static final String MODEL_DESCRIPTION = "description";
	public static final String MODEL_SVG_XML = "svg_xml";
	public static final String MODEL_GRAPH_JSON = "graph_json";
	public static final String MODEL_DIFF_JSON = "diff_json";
	public static final String MODEL_PATCH_JSON = "patch_json";
	public static final String MODEL_GRAPH_XML = "graph_xml";
	public static final String MODEL_DIRECTIVE = "directive";
	public static final String MODEL_METATYPE = "formmeta";
	public static final String MODEL_JSONNAME = "bpmn20.json";

}
