/* Stand-in for the host platform: the context a script runs in. */
package kd.bos.script;

public interface ScriptContext {

	/** Loads script modules before the scripts run. */
	void require(String... modules);
}
