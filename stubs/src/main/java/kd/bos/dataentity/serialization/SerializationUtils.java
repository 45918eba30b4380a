// Stand-in for the host platform: JSON serialization, handed on to Jackson.
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .registerModule(new com.fasterxml.jackson.databind.module.SimpleModule().addSerializer(
                    kd.bos.dataentity.entity.DynamicObject.class, new DynamicObjectSerializer()));

    /** A data entity is written as its values by property name (entries as arrays of such objects). */
    private static final class DynamicObjectSerializer
            extends com.fasterxml.jackson.databind.JsonSerializer<kd.bos.dataentity.entity.DynamicObject> {
        @Override
        public void serialize(kd.bos.dataentity.entity.DynamicObject value, com.fasterxml.jackson.core.JsonGenerator gen,
                com.fasterxml.jackson.databind.SerializerProvider serializers) throws java.io.IOException {
            serializers.defaultSerializeValue(new java.util.LinkedHashMap<>(value.getValues()), gen);
        }
    }

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Binary form of an object graph (Kryo, classes written with the data), as Base64 text. */
    public static String serializeToBase64(Object value) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (com.esotericsoftware.kryo.io.Output out = new com.esotericsoftware.kryo.io.Output(bytes)) {
            kryo().writeClassAndObject(out, value);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String text) {
        if (text == null) {
            return null;
        }
        try (com.esotericsoftware.kryo.io.Input in = new com.esotericsoftware.kryo.io.Input(java.util.Base64.getDecoder().decode(text))) {
            return kryo().readClassAndObject(in);
        }
    }

    private static com.esotericsoftware.kryo.Kryo kryo() {
        com.esotericsoftware.kryo.Kryo kryo = new com.esotericsoftware.kryo.Kryo();
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        kryo.setInstantiatorStrategy(new com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy(
                new org.objenesis.strategy.StdInstantiatorStrategy()));
        return kryo;
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
