/*
 * Gives processing steps shared Jackson tooling, a map of options and the listener callbacks it
 * inherits. Each is-method reads one named option from the map and turns it into a boolean through
 * parseFlag.
 */
package net.galsazo.pckg.processing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.util.Map;

public interface ProcessingContext extends ProcessingListener {

	/**
	 * Keys into processingMap(); an absent key reads as false through parseFlag.
	 */
	String CTX_INCLUDE_DATA = "includeData",
			CTX_SHALLOW = "shallow",
			CTX_INTACT_LABELS = "intactLabels",
			CTX_KEEP_USER_GROUPS = "keepUserGroups",
			CTX_KEEP_DATA_ENTITLEMENTS = "keepDataEntitlements",
			CTX_SINGLE_ITEM_FILTER = "singleItemFilter",
			CTX_SYNTAX_CHECK = "syntaxCheck",
			CTX_DO_NOT_UPDATE = "doNotUpdate",
			CTX_USE_FORMULA_NATURE_DIRECTORY_STRUCTURE = "useFormulaNatureDirectoryStructure",
			CTX_CONTINUE_ON_VALIDATION_ERROR = "continueOnValidationError";

	ObjectMapper objectMapper();

	ObjectWriter objectWriter();

	ObjectReader objectReader();
	/**
	 * @return map holding options influencing entire processing
	 */
	Map<String, Object> processingMap();

	@SuppressWarnings("unused")
	void addListener(ProcessingListener listener);

	@SuppressWarnings("unchecked")
	default <T> T get(String key) {
		final Map<String, Object> processingMap = processingMap();
		// Returns null when either the map or the key is absent; the cast is unchecked, so a
		// caller expecting the wrong type gets ClassCastException at its own assignment.
		return processingMap == null ? null : (T) processingMap.get(key);
	}

	default boolean isIncludeData() {
		return parseFlag(CTX_INCLUDE_DATA);
	}

	default boolean isShallow() {
		return parseFlag(CTX_SHALLOW);
	}

	default boolean isIntactLabels() {
		return parseFlag(CTX_INTACT_LABELS);
	}

	default boolean isSyntaxCheck() {
		return parseFlag(CTX_SYNTAX_CHECK);
	}

	default boolean isKeepUserGroups() {
		return parseFlag(CTX_KEEP_USER_GROUPS);
	}

	default boolean isKeepDataEntitlements() {
		return parseFlag(CTX_KEEP_DATA_ENTITLEMENTS);
	}

	default boolean isDoNotUpdate() {
		return parseFlag(CTX_DO_NOT_UPDATE);
	}

	default boolean isUseFormulaNatureDirectoryStructure() {
		return parseFlag(CTX_USE_FORMULA_NATURE_DIRECTORY_STRUCTURE);
	}

	default boolean isContinueOnValidationError() {
		return parseFlag(CTX_CONTINUE_ON_VALIDATION_ERROR);
	}

	default boolean parseFlag(String flagName) {
		final Object value = get(flagName);
		// Any present value counts as true unless its text is exactly "false": Boolean.TRUE, "yes"
		// and "0" give true, and "FALSE" also gives true because the comparison is case-sensitive.
		return value != null && !"false".equals(value.toString());
	}
}
