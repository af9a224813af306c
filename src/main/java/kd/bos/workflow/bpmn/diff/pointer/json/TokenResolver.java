package kd.bos.workflow.bpmn.diff.pointer.json;

import com.fasterxml.jackson.core.TreeNode;

/**
 * Resolves one token of a pointer against a node: the child it names, or null when there is none.
 */
public abstract class TokenResolver<T extends TreeNode> {

	protected final ReferenceToken token;

	protected TokenResolver(ReferenceToken token) {
		this.token = token;
	}

	public abstract T get(T node);

	public final ReferenceToken getToken() {
		return token;
	}

	@Override
	public int hashCode() {
		return token.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Equal only for the same resolver class and the same token, so resolvers of different
		// classes never match.
		return obj != null && getClass() == obj.getClass() && token.equals(((TokenResolver<?>) obj).token);
	}

	@Override
	public String toString() {
		return token.toString();
	}
}
