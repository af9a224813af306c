/* Stand-in for the host platform: runs JavaScript plug-ins with Rhino, one executor per thread. */
package kd.bos.script;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptExecutor {

	private static final ThreadLocal<ScriptExecutor> CURRENT = ThreadLocal.withInitial(ScriptExecutor::new);

	private final List<String> modules = new ArrayList<>();
	private Context cx;
	private Scriptable scope;

	public static ScriptExecutor getOrCreate() {
		return CURRENT.get();
	}

	/** The module configurations name host script modules, which the stand-in host does not have; they are only noted. */
	public void init(Consumer<ScriptContext> initializer) {
		initializer.accept(names -> {
			for (String name : names) {
				modules.add(name);
			}
		});
	}

	public void begin() {
		if (cx == null) {
			cx = Context.enter();
			scope = cx.initStandardObjects();
		}
	}

	public Object exec(String... scripts) {
		begin();
		Object result = null;
		for (String script : scripts) {
			result = cx.evaluateString(scope, script, "script", 1, null);
		}
		return unwrap(result);
	}

	/** Calls the function of that dotted name (such as "plugin.handleEvent") with the arguments. */
	public Object call(String functionName, Object... args) {
		begin();
		Scriptable owner = scope;
		String[] parts = functionName.split("\\.");
		for (int i = 0; i < parts.length - 1; i++) {
			owner = (Scriptable) ScriptableObject.getProperty(owner, parts[i]);
		}
		Function function = (Function) ScriptableObject.getProperty(owner, parts[parts.length - 1]);
		Object[] jsArgs = new Object[args == null ? 0 : args.length];
		for (int i = 0; i < jsArgs.length; i++) {
			jsArgs[i] = Context.javaToJS(args[i], scope);
		}
		return unwrap(function.call(cx, scope, owner, jsArgs));
	}

	public void end() {
		if (cx != null) {
			Context.exit();
			cx = null;
			scope = null;
		}
	}

	private static Object unwrap(Object value) {
		if (value instanceof org.mozilla.javascript.Wrapper) {
			return ((org.mozilla.javascript.Wrapper) value).unwrap();
		}
		return value instanceof org.mozilla.javascript.Undefined ? null : value;
	}
}
