/* Stand-in for the host platform: evaluates no-code expressions against a bill (plain stand-in: the expression names a bill property). */
package kd.bos.nocode;

import kd.bos.nocode.express.NoCodeExpBillCtx;

public interface NoCodeRuntimeService {

	default Object getNotifyExpression(NoCodeExpBillCtx ctx) {
		return ctx.getExpression();
	}

	default Object getConditionExpressionValue(NoCodeExpBillCtx ctx) {
		return ctx.getVarValue(ctx.getExpression());
	}

	default Object getExpressionValue(NoCodeExpBillCtx ctx) {
		return ctx.getVarValue(ctx.getExpression());
	}
}
