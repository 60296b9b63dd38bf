/*
 * Unchecked exception that tags a failure with the object being processed. Its message prefers the
 * caller's text, extended with the server message of a PfxClientException cause, and otherwise
 * falls back to the first non-null message in the cause chain.
 */
package net.galsazo.pckg.processing;

import java.util.Collections;
import java.util.List;

import net.galsazo.pckg.client.okhttp.PfxClientException;

public class ProcessingException extends RuntimeException {

	private final Object sourceObject;

	public ProcessingException(Object sourceObject, String message, Throwable cause) {
		super(getMessageFromCause(message, cause), cause);
		this.sourceObject = sourceObject;
	}

	private static String getMessageFromCause(String message, Throwable t) {
		if(t instanceof PfxClientException) {
			String serverMessage = ((PfxClientException) t).getServerMessage();
			if(serverMessage != null) {
				if (message == null) {
					message = serverMessage;
				} else {
					// Example: "Save failed." with server text "Bad key" gives "Save failed. Bad
					// key", while "Save failed" gives "Save failed : Bad key".
					message += message.endsWith(".") ? " " : " : ";
					message += serverMessage;
				}
			}
		}

		if(message != null) {
			return message;
		}

		// Stops when a throwable names itself as its cause, so self-referencing chains end;
		// returns null if no message is found anywhere.
		while(t != null && t.getCause() != t) {
			String msg = t.getMessage();
			if(msg != null) {
				return msg;
			}
			t = t.getCause();
		}

		return null;
	}

	public Object getSourceObject() {
		return sourceObject;
	}

	@Override
	public String toString() {
		final StringBuilder retVal = new StringBuilder();
			retVal.append("ProcessingException:'").append(sourceObject).append("'");
			if (getMessage() != null) {
				retVal.append(": ").append(getMessage());
			}
		return retVal.toString();
	}

	public List<String> getServerMessages() {
		// Returns the server messages of the nearest PfxClientException in the cause chain, or an
		// empty list if there is none.
		Throwable cause = getCause();
		while(cause != null && cause != cause.getCause()) {
			if (cause instanceof PfxClientException) {
				return ((PfxClientException) cause).getServerMessages();
			}
			cause = cause.getCause();
		}
		return Collections.emptyList();
	}
}
