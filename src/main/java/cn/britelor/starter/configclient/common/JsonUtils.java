/*
 * Shared, preconfigured Jackson mapper behind static helpers that turn JSON text into objects,
 * typed lists or trees, and objects back into text. The single INSTANCE is built once by the
 * private constructor, and every helper runs through it; deserialize(Type, String) builds its
 * target type with the default TypeFactory. Checked Jackson exceptions are rethrown wrapped in
 * RuntimeException, except in that Type overload, where @SneakyThrows lets them escape unwrapped.
 */
package cn.britelor.starter.configclient.common;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

/**
 * 通用 JSON 工具类, 底层通过 Jackson 实现
 */
public final class JsonUtils extends ObjectMapper {

    private static final JsonUtils INSTANCE = new JsonUtils();

    /**
     * Settings of the one instance: null fields are left out on output, Java names map to
     * snake_case JSON names (userName to user_name), property matching ignores case, unknown JSON
     * properties are skipped instead of failing, and the registered module handles java.time
     * types.
     */
    private JsonUtils() {
        super.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        super.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
        // Date map keys are written as text rather than as numeric timestamps.
        super.configure(SerializationFeature.WRITE_DATE_KEYS_AS_TIMESTAMPS, false);
        super.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, false);
        super.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        super.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        JavaTimeModule javaTimeModule = new JavaTimeModule();
        super.registerModule(javaTimeModule);
    }

    public static String serialize(Object object) {
        try {
            return INSTANCE.writeValueAsString(object);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static <T> T deserialize(String json, Class<T> valueType) {
        try {
            return INSTANCE.readValue(json, valueType);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static <T> List<T> deserializeToList(String json, Class<T> valueType) {
        try {
            // Builds List<valueType>, so Jackson creates elements of valueType; a raw List target
            // would give maps for JSON objects.
            final JavaType javaType = INSTANCE.getTypeFactory().constructCollectionType(List.class, valueType);
            final List<T> list = INSTANCE.readValue(json, javaType);
            // JSON null at the root yields null from Jackson, which is mapped here to an immutable
            // empty list.
            return list == null ? Collections.emptyList() : list;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SneakyThrows
    public static <T> T deserialize(Type type, String json) {
        // Accepts any reflective Type, such as a ParameterizedType, so generic targets like
        // Map<String, Foo> keep their type arguments.
        final JavaType javaType = TypeFactory.defaultInstance().constructType(type);
        return INSTANCE.readValue(json, javaType);
    }

    public static JsonNode deserialize(String json) {
        try {
            return INSTANCE.readTree(json);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the whole text just to inspect its root node; malformed JSON throws RuntimeException
     * rather than returning false.
     */
    public static boolean isArray(String json) {
        try {
            final TreeNode treeNode = INSTANCE.readTree(json);
            return treeNode.isArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isObject(String json) {
        try {
            final TreeNode treeNode = INSTANCE.readTree(json);
            return treeNode.isObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


}
