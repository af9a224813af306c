/*
 * Encodes a Process as the diagram's top cell and builds a new Process from the context config.
 * encodeObject optionally writes inherited properties first, stores the model type derived from
 * the process type in the context, and then adds id, type, group, parent and a properties Object
 * carrying process_id. Properties named "macros" are skipped both when base values are set and
 * when properties are encoded.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDException;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.metadata.domainmodel.Property;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * @Description 流程对象编码器
 */
public class GraphProcessCodec extends GraphCellCodec {


    @Override
    protected void encodeObject(GraphCodecContext ctx, Object obj, Node node) {
        // Nothing is written for non-Process objects or non-element nodes.
        if (obj instanceof Process && node.getNodeType() == Node.ELEMENT_NODE) {
            Element elm = (Element)node;
            Process process = (Process)obj;
            if (ctx.isCodecProperties()) {
                // Properties are encoded first and may already have created the OBJECT child,
                // hence the lookup below.
                super.encodeProperties(ctx, node, obj);
            }
            // GraphModelCodec encodes the process before any element cell, so the model type
            // stored here is what the base getHeight and getWidth see for later cells.
            ctx.setModelType(GraphCodecUtils.getModelTypeByProcessType(process.getProcessType()));
            elm.addAttribute("id", process.getResourceId());
            elm.addAttribute("type", getType());
            elm.addAttribute("group", getGroup());
            // 始终用"node_0"作为当根元素的父结点
            elm.addAttribute("parent", GraphCodecConstants.FIRST_CELL_ID);

            // Reusing an existing OBJECT child puts process_id on the same properties element
            // instead of creating a second one.
            Element properties = elm.element(OBJECT);
            if(null == properties) {
                properties = elm.addElement(OBJECT);
            }
            properties.addAttribute("process_id", process.getId());
            properties.addAttribute("as", "properties");
        }

    }

    @Override
    public String getType() {
        return "Diagram";
    }

    @Override
    protected String getGroup() {
        return "ProcessControl";
    }

    @Override
    protected Process create() {
        return new Process();
    }
    
	@Override
	protected Process initiation(Object obj, ElementType element, GraphCodecContext context) {
		Process process = (Process) super.initiation(obj, element, context);
		Map<String, Object> config = context.getConfig();
		// initConfigProperty runs after initProperties, so for id, name, number, documentation,
		// business id and subprocess flag the config values are the final ones.
		initProperties(process, element, config);
		initConfigProperty(process, config);
		return process;
	}
	
    // macros属性不参与基础属性赋值
    @Override
    protected void setBasePropValue(Object obj, String propName, Object defaultVal) {
        try {
            if("macros".equals(propName)) {
                // do nothing
            } else {
                super.setBasePropValue(obj, propName, defaultVal); 
            }
        } catch (Exception e) {
            // Any failure is rethrown as a KDException carrying an error code and the original
            // cause.
            throw new KDException(WFErrorCode.startEventInitError(), e.getMessage(), e);
        }
    }
    
    @Override
    protected void encodeProperty(GraphCodecContext ctx, Node node, Property prop, Object obj, Element properties) {
        try {
            if ("macros".equals(prop.getPropertyName())) {
                // do nothing
            } else {
                super.encodeProperty(ctx, node, prop, obj, properties);
            }
        } catch (Exception e) {
            // Only the message is kept, and the original exception is not attached as cause.
            throw new WFException(e.getMessage());
        }
    }

	private void initConfigProperty(Process process, Map<String, Object> config) {
		// resourceid 默认给"node_1"值
		process.setResourceId(GraphCodecConstants.PROCESS_ITEMID);
		// PROCESS_NUMBER must be present in the config. Its string form becomes both id and
		// number.
		String number = config.get(GraphCodecConstants.PROCESS_NUMBER).toString();
		process.setId(number);
		Object name = config.get(GraphCodecConstants.PROCESS_NAME);
		// The name may be an ILocaleString used as is, or any other value wrapped via
		// String.valueOf. A missing value sets null.
		if (name instanceof ILocaleString) {
			process.setName((ILocaleString) name);
		} else {
			process.setName(name != null ? new LocaleString(String.valueOf(name)) : null);
		}
		process.setNumber(number);
		Object documentation = config.get(GraphCodecConstants.PROCESS_DESCRIPTION);
		if (documentation instanceof ILocaleString) {
			process.setDocumentation((ILocaleString) documentation);
		} else {
			process.setDocumentation(documentation != null? new LocaleString(String.valueOf(documentation)) : null);
		}
		process.setBusinessId((String)config.get(GraphCodecConstants.PROCESS_BUSINESSID));

		// 是否子流程，未传值时默认为否
		boolean isSubProcess;
		// A missing flag means false; a present value must be a Boolean.
		isSubProcess = config.get(GraphCodecConstants.PROCESS_ISSUBPROCESS) == null ? false : (boolean) config.get(GraphCodecConstants.PROCESS_ISSUBPROCESS);
		process.setSubProcess(isSubProcess);		
	}
}
