package ins.framework.cloud.feign.codec;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns a Feign error response into a RuntimeException that carries only the body's "message"
 * field.
 */
public class KeepMessageErrorDecoder implements ErrorDecoder {
    private static final Logger log = LoggerFactory.getLogger(KeepMessageErrorDecoder.class);

    private static final Gson GSON = new Gson();

    @Override
    public Exception decode(String methodKey, Response response) {
        Exception exception = null;
        try {
            String json = response.body() == null ? "" : Util.toString(response.body().asReader());
            String message = "";
            if (StringUtils.isNotBlank(json)) {
                try {
                    Map<?, ?> exceptionMap = GSON.fromJson(json, Map.class);
                    // A missing "message" gives null, which the blank check turns into an empty
                    // string; a body that is not a JSON object (JSON null included), or a message
                    // that is not a string, leaves it empty too.
                    message = exceptionMap == null ? "" : (String) exceptionMap.get("message");
                } catch (JsonParseException | ClassCastException ex) {
                    message = "";
                }
            }
            if (StringUtils.isBlank(message)) {
                message = "";
            }
            exception = new RuntimeException(message);
        } catch (IOException ex) {
            log.error("{}", ex.getMessage(), ex);
            // If the body cannot be read, Feign's default decoding is used instead.
            exception = new Default().decode(methodKey, response);
        }
        log.debug("KeepMessageErrorDecoder {}", exception);
        return exception;
    }
}
