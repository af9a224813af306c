/*
 * Saves a process model named in Chinese and English and a resource with no words, writes one
 * English word into that resource through the apply service, and reads the resource back through
 * the get service. The two services meet only in the saved rows. The apply request names the model
 * by processId and each resource by resourceId. The get request needs only the resourceId. The
 * test then expects the model's English name, its id, and the word nested under its property and
 * language.
 */
package kd.bos.workflow.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityImpl;

/** The translation platform hands the words of a process in one language and reads them back. */
class MultiLanguageWordsApiTest {

	@Test
	void wordsAppliedInOneLanguageAreReadBackByResource() {
		RepositoryService repository = EngineTestSupport.start().getRepositoryService();
		ModelEntityImpl model = new ModelEntityImpl();
		// The nanoTime suffix gives each run a fresh model key on the shared database.
		model.setKey("ml_" + System.nanoTime());
		LocaleString name = new LocaleString(LocaleString.ZH_CN, "请假");
		// The English name is the one the read-back is expected to return as "name".
		name.setItem("en_US", "Leave");
		model.setName(name);
		model.setVersion("1");
		repository.saveOrUpdateEntity(model);
		ResourceEntityImpl resource = new ResourceEntityImpl();
		resource.setName("ml.json");
		// The resource starts with empty content, so any word read back can only come from the
		// apply call.
		resource.setContent(new LocaleString());
		repository.saveOrUpdateEntity(resource);

		Map<String, Object> info = new HashMap<>();
		info.put("resourceId", resource.getId());
		// The data map is keyed by element and property, "UserTask1.name", with the word in the
		// language given by lang.
		info.put("data", Collections.singletonMap("UserTask1.name", "Approve"));
		List<Map<String, Object>> infos = new ArrayList<>();
		infos.add(info);
		Map<String, Object> apply = new HashMap<>();
		apply.put("processId", model.getId());
		apply.put("lang", "en_US");
		apply.put("mulLangInfo", infos);
		ApiResult applied = new ApplyWorkflowMultiLanguageWordsApiService().doCustomService(apply);
		assertTrue(applied.getSuccess(), applied.getMessage());

		// The get service receives the resource id as a String, while the apply request carried
		// the id returned by getId.
		ApiResult words = new GetWorkflowMultiLanguageWordsApiService()
				.doCustomService(Collections.singletonMap("resourceId", String.valueOf(resource.getId())));
		assertTrue(words.getSuccess(), words.getMessage());
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) words.getData();
		assertEquals("Leave", data.get("name"));
		assertEquals(model.getId(), data.get("processId"));
		// The word comes back nested one level deeper, as property to language to word:
		// {UserTask1.name={en_US=Approve}}.
		assertEquals(Collections.singletonMap("UserTask1.name", Collections.singletonMap("en_US", "Approve")), data.get("data"));
	}
}
