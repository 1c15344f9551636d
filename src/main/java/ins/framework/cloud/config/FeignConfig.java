/*
 * Registers a Feign RequestInterceptor bean that reads the servlet request bound to the calling
 * thread and writes headers onto the outgoing template. The shardingKey and Authorization headers
 * are copied only when present. Trace headers are always set while a request is bound: the inbound
 * value is used when there is one, otherwise this thread's id from AopThreadLocal.
 */
package ins.framework.cloud.config;

import ins.framework.aop.constant.AopThreadLocal;

import feign.RequestInterceptor;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Gives every Feign client one RequestInterceptor that copies selected headers of the current
 * inbound servlet request onto the outgoing call, as RestTemplateInterceptor does for RestTemplate.
 */
@Configuration
public class FeignConfig {

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String SHARDING_KEY = "shardingKey";

    @Bean
    public RequestInterceptor headerRequestInterceptor() {
        return template -> {
            RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
            // On a thread with no bound request, the interceptor adds nothing at all, not even
            // trace ids; the test for that case expects an empty header map.
            if (requestAttributes == null) {
                return;
            }
            // The bound attributes must be servlet-backed, since this cast has no check before it.
            HttpServletRequest req = ((ServletRequestAttributes) requestAttributes).getRequest();
            String shardingKey = req.getHeader(SHARDING_KEY);
            // Absent inbound headers are skipped, so the outgoing call never carries a null-valued
            // header.
            if (shardingKey != null) {
                template.header(SHARDING_KEY, shardingKey);
            }
            String authorization = req.getHeader(AUTHORIZATION_HEADER);
            if (authorization != null) {
                template.header(AUTHORIZATION_HEADER, authorization);
            }
            String globalTraceId = req.getHeader("global-trace-id");
            // AopThreadLocal creates each id on its first read in a thread and then reuses it, so
            // every call from this thread sends the same fallback id.
            template.header("global-trace-id",
                    globalTraceId == null ? AopThreadLocal.getGlobalTraceId() : globalTraceId);
            // The inbound local-trace-id is sent under a different name, parent-trace-id.
            String parentTraceId = req.getHeader("local-trace-id");
            template.header("parent-trace-id",
                    parentTraceId == null ? AopThreadLocal.getLocalTraceId() : parentTraceId);
        };
    }
}
