/*
 * Keeps one ObjectMapper and one mutable option map for the context's lifetime, and fans listener
 * calls out through Composed, so nothing is logged until listeners are added.
 */
package net.galsazo.pckg.processing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.util.HashMap;
import java.util.Map;

public class ProcessingContextImpl extends ProcessingListener.Composed implements ProcessingContext {
	private final ObjectMapper mapper;
	private final Map<String, Object> processingMap = new HashMap<>();

	public ProcessingContextImpl() {
		mapper = new ObjectMapper();
	}

	public ObjectMapper objectMapper() {
		return mapper;
	}

	public ObjectWriter objectWriter() {
		// Builds a new pretty-printing writer on each call from the shared mapper.
		return objectMapper().writer().withDefaultPrettyPrinter();
	}

	public ObjectReader objectReader() {
		return objectMapper().reader();
	}

	public Map<String, Object> processingMap() {
		return processingMap;
	}
}
