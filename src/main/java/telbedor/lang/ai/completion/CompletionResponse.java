/*
 * Plain holder for a completion's text, creation time, token usage, an untyped source object and a
 * safe flag. Every field starts null or false and is filled only by setters, so readers must allow
 * for unset values.
 */
package telbedor.lang.ai.completion;

import java.util.Date;

import telbedor.lang.ai.TokenUsage;

/**
 * The answer to a text completion request, or one piece of a streamed answer.
 */
public class CompletionResponse {
	Object source;
	
	boolean safe;
	
	String result;
	
	Date created;
	
	TokenUsage usage;

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	public boolean isSafe() {
		return safe;
	}

	public void setSafe(boolean safe) {
		this.safe = safe;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public TokenUsage getUsage() {
		return usage;
	}

	public void setUsage(TokenUsage usage) {
		this.usage = usage;
	}
}
