package ins.framework.cloud.feign.codec;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.netflix.hystrix.exception.HystrixBadRequestException;

import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Same extraction as KeepMessageErrorDecoder, but the result is a HystrixBadRequestException, so
 * the error does not count toward circuit breaking.
 */
public class NotBreakMessageErrorDecoder implements ErrorDecoder {

    private static final Logger log = LoggerFactory.getLogger(NotBreakMessageErrorDecoder.class);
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
                    message = exceptionMap == null ? "" : (String) exceptionMap.get("message");
                } catch (JsonParseException | ClassCastException ex) {
                    message = "";
                }
            }
            // A blank body, a missing field or a blank message all yield an empty message, as do a
            // body that is not a JSON object (JSON null included) and a message that is not a string.
            if (StringUtils.isBlank(message)) {
                message = "";
            }
            exception = new HystrixBadRequestException(message);
        } catch (IOException ex) {
            log.error("{}", ex.getMessage(), ex);
            // If the body cannot be read, Feign's default decoding is used instead.
            exception = new Default().decode(methodKey, response);
        }
        log.debug("NotBreakMessageErrorDecoder {}", exception);
        return exception;
    }
}
