/*
 * Tests that CloudThreadPools.exec runs work on another thread that still sees the submitter's
 * request context. The worker is expected to read this thread's AopThreadLocal global id. The
 * submitter's own mock request is expected to gain parent-trace-id, and its tsf-tags attribute is
 * expected to appear as a header. Authorization and shardingKey are expected to stay unchanged.
 */
package ins.framework.cloud.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ins.framework.aop.constant.AopThreadLocal;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class CloudThreadPoolsTest {

    @AfterEach
    void unbind() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void carriesSubmitterHeadersIntoWorkerRequest() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("Authorization", "Bearer abc");
        request.addHeader("shardingKey", "42");
        // This value differs from this thread's id; the test expects it to be replaced with the
        // thread's id, not kept or appended to.
        request.addHeader("global-trace-id", "stale");
        // Set as an attribute here, but checked afterwards as a header.
        request.setAttribute("tsf-tags", "gray");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));

        String seen = CloudThreadPools.exec(() -> {
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder
                    .getRequestAttributes();
            return attributes.getRequest().getHeader("global-trace-id");
        }).get(5, TimeUnit.SECONDS);

        assertEquals(AopThreadLocal.getGlobalTraceId(), seen);
        assertEquals(AopThreadLocal.getLocalTraceId(), request.getHeader("parent-trace-id"));
        assertEquals("Bearer abc", request.getHeader("Authorization"));
        assertEquals("42", request.getHeader("shardingKey"));
        assertEquals("gray", request.getHeader("tsf-tags"));
        // A single value shows the stale id was overwritten rather than given a second value.
        assertEquals(1, Collections.list(request.getHeaders("global-trace-id")).size());

        CountDownLatch ran = new CountDownLatch(1);
        // A void method reference selects the Runnable form of exec; the latch shows the task ran
        // within five seconds.
        CloudThreadPools.exec(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
