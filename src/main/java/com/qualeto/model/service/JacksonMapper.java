/*
 * Wraps one Jackson 1.x ObjectMapper that works on fields rather than on getters and setters. It
 * turns values into JSON and back, or reads a single field from a parsed tree. Any parse or write
 * failure comes out as JacksonException, which carries a message naming the target type, field or
 * value class. All calls after construction use the same configured mapper.
 */
package com.qualeto.model.service;

import java.io.IOException;
import java.lang.reflect.Type;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.type.TypeReference;

public class JacksonMapper {
	private final ObjectMapper mapper;

	/**
	 * indentOutput chooses pretty-printed or compact JSON. The other settings hold whatever its
	 * value.
	 */
	public JacksonMapper(boolean indentOutput) {
		mapper = new ObjectMapper();
		mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, indentOutput);
		// Unknown JSON properties are skipped instead of failing the read.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Reads and writes every field, private ones included, and ignores all getters and
		// setters. As a result, computed getters add nothing to the JSON, and setters never run
		// during reading.
		mapper.setVisibilityChecker(mapper.getVisibilityChecker()
				.withFieldVisibility(Visibility.ANY)
				.withGetterVisibility(Visibility.NONE)
				.withIsGetterVisibility(Visibility.NONE)
				.withSetterVisibility(Visibility.NONE));
		mapper.registerModule(createModule());
	}

	/**
	 * Called once from the constructor, so a subclass can override it to add serializers. Such an
	 * override runs before the subclass's own fields are set.
	 */
	protected SimpleModule createModule() {
		return new SimpleModule("qualeto", new Version(1, 0, 0, null));
	}

	/**
	 * Builds a TypeReference that reports the plain class, for use where a TypeReference is
	 * required.
	 */
	public static <T> TypeReference<T> toTypeRef(final Class<T> clazz) {
		return new TypeReference<T>() {
			@Override
			public Type getType() {
				return clazz;
			}
		};
	}

	/**
	 * Parses into a tree. A syntax error becomes JacksonException.
	 */
	public JsonNode createNode(String json) throws JacksonException {
		try {
			return mapper.readTree(json);
		} catch (IOException e) {
			throw new JacksonException("Fail to parse JSON", e);
		}
	}

	public String toJson(Object value) throws JacksonException {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new JacksonException("Fail to write " + value.getClass().getName(), e);
		}
	}

	public <V> V fromJson(String json, Class<V> valueClass) throws JacksonException {
		try {
			return mapper.readValue(json, valueClass);
		} catch (IOException e) {
			throw new JacksonException("Fail to read " + valueClass.getName(), e);
		}
	}

	public <V> V fromJson(String json, TypeReference<V> valueTypeRef) throws JacksonException {
		try {
			return mapper.readValue(json, valueTypeRef);
		} catch (IOException e) {
			throw new JacksonException("Fail to read " + valueTypeRef.getType(), e);
		}
	}

	/**
	 * Parses the whole document, then reads one top-level field. A missing field gives null.
	 */
	public <V> V fromJson(String json, Class<V> valueClass, String fieldName) throws JacksonException {
		return fromJson(createNode(json), valueClass, fieldName);
	}

	/**
	 * Returns null only when the root has no property with that name. Otherwise the field's node
	 * is converted to valueClass.
	 */
	public <V> V fromJson(JsonNode root, Class<V> valueClass, String fieldName) throws JacksonException {
		JsonNode node = root.get(fieldName);
		if (node == null) {
			return null;
		}
		try {
			return mapper.readValue(node, valueClass);
		} catch (IOException e) {
			throw new JacksonException("Fail to read field " + fieldName + " as " + valueClass.getName(), e);
		}
	}

	/**
	 * Same as the overload above, but for generic types such as lists.
	 */
	public <V> V fromJson(JsonNode root, TypeReference<V> valueTypeRef, String fieldName) throws JacksonException {
		JsonNode node = root.get(fieldName);
		if (node == null) {
			return null;
		}
		try {
			return mapper.readValue(node, valueTypeRef);
		} catch (IOException e) {
			throw new JacksonException("Fail to read field " + fieldName + " as " + valueTypeRef.getType(), e);
		}
	}

	/**
	 * Extends IOException, so callers can catch it as either type. The cause keeps the Jackson
	 * error.
	 */
	public static class JacksonException extends IOException {
		private static final long serialVersionUID = 1L;

		public JacksonException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
