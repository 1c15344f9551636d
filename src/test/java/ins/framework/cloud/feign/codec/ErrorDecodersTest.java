/*
 * Builds Feign error responses and checks the exception each of three ErrorDecoders returns.
 * KeepMessageErrorDecoder is expected to give a plain RuntimeException holding the JSON message
 * field. NotBreakErrorDecoder gives a HystrixBadRequestException holding the whole body, and
 * NotBreakMessageErrorDecoder one holding only the message field. A missing, non-string or
 * non-JSON message becomes the empty string. A body that cannot be read falls back to Feign's own
 * FeignException.
 */
package ins.framework.cloud.feign.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.netflix.hystrix.exception.HystrixBadRequestException;

import feign.FeignException;
import feign.Request;
import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class ErrorDecodersTest {

    /**
     * Every response is a 400 to a GET on /x; each test either adds a body or leaves it out.
     */
    private static Response.Builder response() {
        return Response.builder().status(400).reason("Bad Request").headers(Collections.emptyMap())
                .request(Request.create(Request.HttpMethod.GET, "/x", Collections.emptyMap(), null, Util.UTF_8, null));
    }

    private static Exception decode(ErrorDecoder decoder, String body) {
        // The method key is a label passed through unchanged; the body text is encoded as UTF-8.
        return decoder.decode("Api#call()", response().body(body, Util.UTF_8).build());
    }

    @Test
    void keepMessageGivesPlainRuntimeExceptionWithMessage() {
        Exception exception = decode(new KeepMessageErrorDecoder(), "{\"message\":\"no stock\",\"code\":7}");
        // An exact class comparison, so a subclass such as HystrixBadRequestException would fail
        // this check.
        assertEquals(RuntimeException.class, exception.getClass());
        assertEquals("no stock", exception.getMessage());
        // A whitespace body, a numeric message and a JSON null each give an empty message rather
        // than an exception or the raw text.
        assertEquals("", decode(new KeepMessageErrorDecoder(), " ").getMessage());
        assertEquals("", decode(new KeepMessageErrorDecoder(), "{\"message\":5}").getMessage());
        assertEquals("", decode(new KeepMessageErrorDecoder(), "null").getMessage());
    }

    @Test
    void notBreakCarriesWholeBody() {
        Exception exception = decode(new NotBreakErrorDecoder(), "{\"message\":\"no stock\",\"code\":7}");
        // Hystrix does not count this exception type as a failure for its circuit breaker, and it
        // does not trigger a fallback.
        assertTrue(exception instanceof HystrixBadRequestException);
        assertEquals("{\"message\":\"no stock\",\"code\":7}", exception.getMessage());
    }

    @Test
    void notBreakMessageCarriesMessageOrEmpty() {
        Exception exception = decode(new NotBreakMessageErrorDecoder(), "{\"message\":\"no stock\"}");
        assertTrue(exception instanceof HystrixBadRequestException);
        assertEquals("no stock", exception.getMessage());
        assertEquals("", decode(new NotBreakMessageErrorDecoder(), "{\"code\":7}").getMessage());
        // A non-JSON body is not passed through as the message.
        Exception html = decode(new NotBreakMessageErrorDecoder(), "<html><body>Bad Gateway</body></html>");
        assertTrue(html instanceof HystrixBadRequestException);
        assertEquals("", html.getMessage());
        assertEquals("", decode(new NotBreakMessageErrorDecoder(), "null").getMessage());
    }

    @Test
    void missingBodyGivesEmptyMessage() {
        for (ErrorDecoder decoder : new ErrorDecoder[] {new KeepMessageErrorDecoder(), new NotBreakErrorDecoder(),
                new NotBreakMessageErrorDecoder()}) {
            // response() sets no body, so each decoder must handle a null body and still return an
            // empty message.
            assertEquals("", decoder.decode("Api#call()", response().build()).getMessage());
        }
    }

    @Test
    void unreadableBodyFallsBackToFeignDefault() {
        for (ErrorDecoder decoder : new ErrorDecoder[] {new KeepMessageErrorDecoder(), new NotBreakErrorDecoder(),
                new NotBreakMessageErrorDecoder()}) {
            // A stream that throws on its first read stands for a connection lost while the body
            // is being read.
            InputStream broken = new InputStream() {
                @Override
                public int read() throws IOException {
                    throw new IOException("connection reset");
                }
            };
            Exception exception = decoder.decode("Api#call()", response().body(broken, null).build());
            assertTrue(exception instanceof FeignException, decoder.getClass().getSimpleName());
            // The 400 from the shared builder must carry over into the fallback exception.
            assertEquals(400, ((FeignException) exception).status());
        }
    }
}
