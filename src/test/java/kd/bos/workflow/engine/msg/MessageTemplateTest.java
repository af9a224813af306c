/*
 * Checks that message templates are filled from an entity's values, using a bos_user row as the
 * bill so that its phone and email fields are known. calcMessageTemplate fills a map of texts per
 * language, while getMsgTemplateValuesCmd and getMsgTemplateParseValuesCmd fill a single string.
 * Across the three tests they cover brace placeholders, dollar placeholders and model-prefixed
 * placeholders.
 */
package kd.bos.workflow.engine.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.service.WorkflowService;

/** Message templates: subject and content filled from the bill's values. */
class MessageTemplateTest {

	@Test
	void templateIsFilledFromTheBillsValuesInEachLanguage() {
		WorkflowService wf = EngineTestSupport.start();
		Long userId = MessageTestSupport.user("13800000000", "t@example.test");
		// A user entity stands as the bill, so {phone} and {email} resolve to the values just
		// created.
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		Map<String, String> template = new HashMap<>();
		template.put("zh_CN", "电话 {phone}");
		template.put("en_US", "Phone {phone}");

		// Each language entry is filled on its own and comes back under the same locale key.
		ILocaleString content = MessageServiceUtil.getMessageService().calcMessageTemplate(bill, template);
		String subject = wf.getRepositoryService().getMsgTemplateValuesCmd("Mail {email}", bill,
				new BusinessModelVariableScope(bill), null);

		assertEquals("电话 13800000000", content.getItem("zh_CN"));
		assertEquals("Phone 13800000000", content.getItem("en_US"));
		assertEquals("Mail t@example.test", subject);
	}

	@Test
	void standardDollarPlaceholderIsFilledWithoutItsDollarSign() {
		WorkflowService wf = EngineTestSupport.start();
		Long userId = MessageTestSupport.user("13800000001", "d@example.test");
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(userId, "bos_user");

		// The ${email} form yields the value alone; no dollar sign remains in the text.
		String subject = wf.getRepositoryService().getMsgTemplateValuesCmd("Mail ${email}", bill,
				new BusinessModelVariableScope(bill), null);

		assertEquals("Mail d@example.test", subject);
	}

	@Test
	void parsedTemplateFormatsTheBillsValue() {
		WorkflowService wf = EngineTestSupport.start();
		Long userId = MessageTestSupport.user("13800000002", "f@example.test");
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(userId, "bos_user");

		// The parse variant resolves model.email and returns an object whose getParsedContent
		// holds the filled text.
		String subject = wf.getRepositoryService().getMsgTemplateParseValuesCmd("Mail {model.email}", bill,
				new BusinessModelVariableScope(bill), new HashMap<>(), false).getParsedContent();

		assertEquals("Mail f@example.test", subject);
	}
}
