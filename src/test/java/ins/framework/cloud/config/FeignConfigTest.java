/*
 * Starts a minimal auto-configured Spring context with no web server and tests the
 * RequestInterceptor it provides. Each test binds a mock inbound request to the test thread and
 * applies the interceptor to a fresh template. The cases cover copied headers, the fallback to
 * AopThreadLocal ids, and an empty result when no request is bound.
 */
package ins.framework.cloud.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ins.framework.aop.constant.AopThreadLocal;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
class FeignConfigTest {

    /**
     * This nested class declares no beans and scans no packages, so the interceptor has to come
     * from auto-configuration.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Service {
    }

    /**
     * Autowiring by type fails context startup if there is not exactly one RequestInterceptor
     * bean.
     */
    @Autowired
    private RequestInterceptor interceptor;

    @AfterEach
    void unbind() {
        // Clears the thread binding so that a request bound in one test cannot leak into the next
        // test on the same thread.
        RequestContextHolder.resetRequestAttributes();
    }

    private RequestTemplate apply(MockHttpServletRequest inbound) {
        // The interceptor finds the request through this thread-bound holder, so apply must run on
        // this same thread.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(inbound));
        RequestTemplate template = new RequestTemplate();
        interceptor.apply(template);
        return template;
    }

    @Test
    void autoConfiguredInterceptorCopiesHeaders() {
        MockHttpServletRequest inbound = new MockHttpServletRequest();
        inbound.addHeader("Authorization", "Bearer abc");
        inbound.addHeader("shardingKey", "42");
        inbound.addHeader("global-trace-id", "g-1");
        inbound.addHeader("local-trace-id", "l-1");
        RequestTemplate template = apply(inbound);
        assertEquals(Collections.singletonList("Bearer abc"), template.headers().get("Authorization"));
        assertEquals(Collections.singletonList("42"), template.headers().get("shardingKey"));
        assertEquals(Collections.singletonList("g-1"), template.headers().get("global-trace-id"));
        // The inbound local-trace-id is expected back under the name parent-trace-id.
        assertEquals(Collections.singletonList("l-1"), template.headers().get("parent-trace-id"));
    }

    @Test
    void fallsBackToThreadTraceIdsOrAddsNothingWithoutRequest() {
        RequestTemplate template = apply(new MockHttpServletRequest());
        // Read on the test thread, these return the same ids the interceptor created moments
        // earlier, because each id is made once per thread.
        assertEquals(Collections.singletonList(AopThreadLocal.getGlobalTraceId()),
                template.headers().get("global-trace-id"));
        assertEquals(Collections.singletonList(AopThreadLocal.getLocalTraceId()),
                template.headers().get("parent-trace-id"));
        // Exactly two headers are expected: the missing Authorization and shardingKey must be
        // absent, not empty.
        assertEquals(2, template.headers().size());

        // Unbinding partway through the test exercises the no-request branch on a new template.
        RequestContextHolder.resetRequestAttributes();
        RequestTemplate outside = new RequestTemplate();
        interceptor.apply(outside);
        assertTrue(outside.headers().isEmpty());
    }
}
