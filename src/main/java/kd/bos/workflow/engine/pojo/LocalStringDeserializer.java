/*
 * A Jackson deserializer that reads the current JSON value as a raw Map through the parser's codec
 * and turns it into an ILocaleString with LocaleString.fromMap.
 */
package kd.bos.workflow.engine.pojo;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class LocalStringDeserializer  extends JsonDeserializer<ILocaleString> {
    @Override
    public ILocaleString deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {
        // Consumes the whole value at the parser's current position, whether it is an object or
        // nested content.
        Map map = p.getCodec().readValue(p, Map.class);
        return LocaleString.fromMap(map);
    }
}
