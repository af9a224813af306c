/*
 * Builds a localized notice that fills a prompt resource's three placeholders, in order, with the
 * subject, the bill type and the bill number, wrapping the number as a LocaleString.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;

public class DefaultMessageBuilder {

	public static ILocaleString build(ILocaleString subject, ILocaleString billType, String billno) {

		ILocaleString msg = WfUtils.getPromptWordLocaleString("主题为“%1$s”的“%2$s”%3$s异常，请联系管理员。",
				"SendMessageToSubmitter_1", "bos-wf-engine");

		return WfMultiLangUtils.getMultiLangValue(msg, subject, billType, new LocaleString(billno));
	}

}
