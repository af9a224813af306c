/*
 * Labels an extended node attribute with its localized name, looked up from the node template's
 * extended attributes. translate derives the lookup keys from the dot-separated path, and convert
 * prefixes that name to the value.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate.NodeTemplateUtil;

public class ExpendAttributeSemanticizer implements Semanticizer {
    private static Log logger = LogFactory.getLog(ExpendAttributeSemanticizer.class);

    private static final String ATTRIBUTENUMBER = "attributeNumber";
    private static final String ATTRIBUTENAME = "attributeName";

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ExpendAttributeSemanticizer(String path) {
        super();
        this.path = path;
    }

    @Override
    public String convert(String value, String elementType) {
        String name = translate(elementType);
        // When translate finds no name (null or empty), the value is returned without a prefix.
        return WfUtils.isEmpty(name) ? value : name + "：" + value;
    }

    @Override
    public String translate(String stencilType) {
        String result = null;
        // The path must split into exactly four dot-separated parts: "a.b.c.d" gives paths[2] =
        // "c" for the lookup and paths[3] = "d" to match against attributeNumber. Any other count
        // returns null.
        String[] paths = path.split("\\.");
        if (paths.length != 4) {
            return result;
        }
        JSONArray attributes = NodeTemplateUtil.getExtAttributesByNodeNumber(stencilType, null, paths[2]);
        if (attributes == null || attributes.isEmpty()) {
            logger.info("ExpendAttributeSemanticizer.translate is error;attributes is null");
            return result;
        }
        // The loop never breaks, so if several attributes share the number, the last one's name
        // wins; with no match the result stays null.
        for (Object object : attributes) {
            JSONObject attribute = (JSONObject)object;
            if (paths[3].equals(attribute.getString(ATTRIBUTENUMBER))) {
                result = WfMultiLangUtils
                        .getMultiLangValue(SerializationUtils.fromJsonString(attribute.getString(ATTRIBUTENAME), Map.class)).toString();
            }
        }
        return result;
    }
}
