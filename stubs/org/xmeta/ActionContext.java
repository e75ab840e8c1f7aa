/*
 * Stand-in for the host thing engine's ActionContext: not the engine, only what this plug-in,
 * its example and tests call. Each thread has its own stack of variable scopes.
 */
package org.xmeta;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

public class ActionContext {
	private final ThreadLocal<Deque<Map<String, Object>>> scopes = ThreadLocal.withInitial(ArrayDeque::new);

	/** The variable from the innermost scope of this thread that has it, or null. */
	public Object getObject(String name) {
		for(Map<String, Object> scope : scopes.get()) {
			if(scope.containsKey(name)) {
				return scope.get(name);
			}
		}
		return null;
	}

	void push(Map<String, Object> scope) {
		scopes.get().push(scope);
	}

	void pop() {
		scopes.get().pop();
	}
}
