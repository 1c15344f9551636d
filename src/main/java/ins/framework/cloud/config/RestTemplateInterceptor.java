/*
 * Propagates context from the incoming servlet request onto each outgoing RestTemplate call.
 * Before the call executes, the Authorization and shardingKey headers are copied across when
 * present, and two trace headers are set. global-trace-id comes from the incoming header, or else
 * from AopThreadLocal. parent-trace-id comes from the incoming local-trace-id header, or else from
 * the AopThreadLocal local id. Nothing is added on a thread with no bound request.
 */
package ins.framework.cloud.config;

import ins.framework.aop.constant.AopThreadLocal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class RestTemplateInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger log = LoggerFactory.getLogger(RestTemplateInterceptor.class);

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String SHARDING_KEY = "shardingKey";

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        // Headers must be added before execute, because the rest of the chain sends the request as
        // it stands at that point.
        this.traceRequest(request, body);
        return execution.execute(request, body);
    }


    private void traceRequest(HttpRequest request, byte[] body) throws UnsupportedEncodingException {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // With no request bound to this thread, the call goes out without any of these headers.
        if (requestAttributes == null) {
            return;
        }
        HttpServletRequest req = ((ServletRequestAttributes) requestAttributes).getRequest();

        HttpHeaders headers = new HttpHeaders();
        String shardingKey = req.getHeader(SHARDING_KEY);
        if (shardingKey != null) {
            headers.add(SHARDING_KEY, shardingKey);
        }
        String authorization = req.getHeader(AUTHORIZATION_HEADER);
        if (authorization != null) {
            headers.add(AUTHORIZATION_HEADER, authorization);
        }

        String globalTraceId = req.getHeader("global-trace-id");
        // Without an incoming global id, the one held in AopThreadLocal for this thread is sent
        // instead.
        if (globalTraceId == null) {
            headers.add("global-trace-id", AopThreadLocal.getGlobalTraceId());
        } else {
            headers.add("global-trace-id", globalTraceId);
        }

        // the caller's local trace id becomes the parent trace id of the outgoing call
        String parentTraceId = req.getHeader("local-trace-id");
        if (parentTraceId == null) {
            headers.add("parent-trace-id", AopThreadLocal.getLocalTraceId());
        } else {
            headers.add("parent-trace-id", parentTraceId);
        }

        // addAll appends, so a header the caller already set on the outgoing request keeps its
        // value and gains a second one.
        request.getHeaders().addAll(headers);
    }

}
