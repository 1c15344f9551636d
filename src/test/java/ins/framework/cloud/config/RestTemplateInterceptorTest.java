/*
 * Tests RestTemplateInterceptor through a MockRestServiceServer, which checks each outgoing
 * request's headers as it arrives. A bound request's Authorization, shardingKey and trace ids are
 * expected to be forwarded, with local-trace-id renamed to parent-trace-id. When the inbound
 * request has no trace ids, this thread's AopThreadLocal ids are expected instead. With no bound
 * request, no trace headers are expected at all.
 */
package ins.framework.cloud.config;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.headerDoesNotExist;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import ins.framework.aop.constant.AopThreadLocal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class RestTemplateInterceptorTest {

    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * The mock server replaces the template's request factory. Interceptors added later still run
     * first, because RestTemplate wraps the factory with its interceptors when each request is
     * made.
     */
    private final MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();

    /**
     * JUnit creates a new instance for each test, so each test gets its own template, server and
     * interceptor list.
     */
    RestTemplateInterceptorTest() {
        restTemplate.getInterceptors().add(new RestTemplateInterceptor());
    }

    @AfterEach
    void unbind() {
        // Unbinds after every test, so addsNothingWithoutBoundRequest really runs with no request
        // bound.
        RequestContextHolder.resetRequestAttributes();
    }

    private static void bind(MockHttpServletRequest request) {
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @Test
    void copiesInboundHeadersAndTraceIds() {
        MockHttpServletRequest inbound = new MockHttpServletRequest();
        inbound.addHeader("Authorization", "Bearer abc");
        inbound.addHeader("shardingKey", "42");
        inbound.addHeader("global-trace-id", "g-1");
        inbound.addHeader("local-trace-id", "l-1");
        bind(inbound);
        // A missing or different header fails the call itself at the mock server, not only the
        // later verify.
        server.expect(requestTo("/a")).andExpect(header("Authorization", "Bearer abc"))
                .andExpect(header("shardingKey", "42")).andExpect(header("global-trace-id", "g-1"))
                .andExpect(header("parent-trace-id", "l-1")).andRespond(withSuccess());
        restTemplate.getForObject("/a", String.class);
        // Fails if the expected request was never sent.
        server.verify();
    }

    @Test
    void sendsThreadTraceIdsWhenInboundHasNone() {
        bind(new MockHttpServletRequest());
        // The expected trace values are read on the test thread, which is the thread the
        // interceptor runs on, so they match the ids it sends.
        server.expect(requestTo("/a")).andExpect(headerDoesNotExist("Authorization"))
                .andExpect(headerDoesNotExist("shardingKey"))
                .andExpect(header("global-trace-id", AopThreadLocal.getGlobalTraceId()))
                .andExpect(header("parent-trace-id", AopThreadLocal.getLocalTraceId())).andRespond(withSuccess());
        restTemplate.getForObject("/a", String.class);
        server.verify();
    }

    @Test
    void addsNothingWithoutBoundRequest() {
        // No request is bound here, so the two trace headers must be absent rather than filled
        // from AopThreadLocal.
        server.expect(requestTo("/a")).andExpect(headerDoesNotExist("global-trace-id"))
                .andExpect(headerDoesNotExist("parent-trace-id")).andRespond(withSuccess());
        restTemplate.getForObject("/a", String.class);
        server.verify();
    }
}
