/* Stand-in for the host platform: a shown form page; the stand-in host shows no pages. */
package kd.bos.form;

import java.util.Map;
import kd.bos.form.control.Control;

public interface IFormView {

	String getPageId();

	/** The form id of the page. */
	String getEntityId();

	FormShowParameter getFormShowParameter();

	IPageCache getPageCache();

	IDataModel getModel();

	IFormView getParentView();

	IFormView getMainView();

	<T extends Control> T getControl(String key);

	<T> T getService(Class<T> serviceClass);

	void showForm(FormShowParameter parameter);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void setVisible(Boolean visible, String... keys);

	void updateControlMetadata(String key, Map<String, Object> metadata);

	void openUrl(String url);
}
