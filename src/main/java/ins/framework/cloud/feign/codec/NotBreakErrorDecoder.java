/*
 * Turns each Feign error response into a HystrixBadRequestException whose message is the raw body
 * text, an exception type that Hystrix does not count as a command failure. If reading the body
 * fails, Feign's default decoder builds the exception instead.
 */
package ins.framework.cloud.feign.codec;

import com.netflix.hystrix.exception.HystrixBadRequestException;

import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotBreakErrorDecoder  implements ErrorDecoder {
    private static final Logger log = LoggerFactory.getLogger(NotBreakErrorDecoder.class);

    @Override
    public Exception decode(String methodKey, Response response) {
        Exception exception = null;
        try {
            // A response without a body gives an empty message.
            String json = response.body() == null ? "" : Util.toString(response.body().asReader());
            exception = new HystrixBadRequestException(json);
        } catch (IOException ex) {
            log.error("{}", ex.getMessage(), ex);
            exception = new Default().decode(methodKey, response);
        }
        log.debug("NotBreakErrorDecoder {}", exception);
        return exception;
    }
}
