/* Stand-in for the host platform: the bill an expression is evaluated against. */
package kd.bos.nocode.express;

public interface NoCodeExpBillCtx {

	Object getVarValue(String key);

	String getExpression();

	Object getPkId();

	String getEntityNumber();
}
