/* Stand-in for the host platform: a plug-in of a form. */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
