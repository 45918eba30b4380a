/*
 * Turns JSON string values into java.util.Date while fastjson reads invoice data: billCreateTime
 * is read with the date and the time to the second, and any other field with the date only. One
 * private-constructor instance is shared through getInstance, and cast builds a new
 * SimpleDateFormat on each call, so the shared instance keeps no formatter state between calls.
 * Null and blank values give null instead of a date, and so does text that fails to parse, which
 * is also logged with the field name.
 */
package kd.fi.er.business.invoicecloud.v2;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.AbstractDateDeserializer;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class InvoiceDateFormatDeserializer extends AbstractDateDeserializer implements ObjectDeserializer {
    private static final Log log = LogFactory.getLog(InvoiceDateFormatDeserializer.class);

    private final static InvoiceDateFormatDeserializer INSTANCE = new InvoiceDateFormatDeserializer();


    @SdkDeprecated
    public static InvoiceDateFormatDeserializer getInstance() {
        return INSTANCE;
    }

    private InvoiceDateFormatDeserializer() {
    }

    @SuppressWarnings("unchecked")
    protected <T> T cast(DefaultJSONParser parser, Type clazz, Object fieldName,
                         Object value) {
        SimpleDateFormat dataFormater = null;
        if (Objects.equals(fieldName, "billCreateTime")) {
            dataFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        } else {
            dataFormater = new SimpleDateFormat("yyyy-MM-dd");
        }
        if (value != null && !StringUtils.isBlank(value.toString())) {
            try {
                return (T) dataFormater.parse((String) value);
            } catch (ParseException e) {
                log.info("发票日期解析异常,fieldName:" +  fieldName);
                return null;
            }
        }
        return null;
    }

    /**
     * Tells fastjson that a field bound to this deserializer should start with a string literal
     * token.
     */
    public int getFastMatchToken() {
        return JSONToken.LITERAL_STRING;
    }

}
