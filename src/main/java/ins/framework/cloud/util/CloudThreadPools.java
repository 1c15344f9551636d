/*
 * Runs tasks on a shared pool while carrying the submitting thread's servlet request context
 * across to the worker. At submit time TaskFactory.getParams snapshots the bound
 * RequestAttributes, the Authorization and shardingKey headers, the tsf-tags request attribute and
 * the AopThreadLocal trace ids. When the worker runs the wrapper, deliveryHeades rebinds those
 * RequestAttributes and writes the snapshot values back into the request's headers by reflection,
 * before the real task starts. The snapshot has to be taken on the submitting thread because the
 * request binding is thread-local.
 */
package ins.framework.cloud.util;

import ins.framework.aop.constant.AopThreadLocal;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class CloudThreadPools {

    private static final Logger log = LoggerFactory.getLogger(CloudThreadPools.class);

    private CloudThreadPools() {
    }

    /**
     * Seconds an idle pool thread waits for new work before it ends.
     */
    private static final int KEEP_ALIVE_TIME = 600;
    /**
     * Zero core threads with a SynchronousQueue means no task is ever queued. Each submit goes
     * straight to an idle thread or starts a new one, up to Integer.MAX_VALUE threads, and the
     * pool shrinks to none after ten idle minutes.
     */
    private static ExecutorService exec = new ThreadPoolExecutor(0,
            Integer.MAX_VALUE,
            KEEP_ALIVE_TIME, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    public static void exec(Runnable task) {
        // The returned Future is dropped, so an exception thrown by the task stays inside that
        // Future and never surfaces here.
        exec.submit(TaskFactory.build(task));
    }

    /**
     * 支持返回值的执行方式
     *
     * @param task Callable
     * @return <T>    the result type of method <tt>call</tt>
     */
    public static <T> Future<T> exec(Callable<T> task) {
        return exec.submit(TaskFactory.build(task));
    }

    public static class TaskFactory {
        private TaskFactory() {
        }

        /**
         * Called on the submitting thread. Without a bound request it returns an empty map, and a
         * missing header is stored as null, which doReflectSetparam later skips.
         */
        private static Map<String, Object> getParams() {
            Map<String, Object> params = new HashMap<String, Object>();
            ServletRequestAttributes requestAttributes = ((ServletRequestAttributes) RequestContextHolder
                    .getRequestAttributes());
            if (requestAttributes != null) {
                HttpServletRequest request = requestAttributes.getRequest();
                Object tsfTags = requestAttributes.getAttribute(TSF_TAGS, RequestAttributes.SCOPE_REQUEST);
                String authorization = request.getHeader(AUTHORIZATION_HEADER);
                String shardingKey = request.getHeader(SHARDING_KEY);
                String globalTraceId = AopThreadLocal.getGlobalTraceId();
                String parentTraceId = AopThreadLocal.getLocalTraceId();
                params.put(AUTHORIZATION_HEADER, authorization);
                params.put(TSF_TAGS, tsfTags);
                params.put(GLOBAL_TRACE_ID, globalTraceId);
                params.put(PARENT_TRACE_ID, parentTraceId);
                params.put(SHARDING_KEY, shardingKey);
                params.put(REQUEST_ATTRIBUTES, requestAttributes);
            }
            return params;
        }

        public static <T> Callable<T> build(Callable<T> task) {
            return new WrappedCallable<T>(task, getParams());
        }

        public static Runnable build(Runnable task) {
            return new WrappedRunnable(task, getParams());
        }

        public static void deliveryHeades(Map<String, Object> params) {
            // Runs on the worker thread. It binds the submitter's request there, or none if it had
            // none, and writes into that request's headers.
            RequestContextHolder.setRequestAttributes((RequestAttributes) params.get(REQUEST_ATTRIBUTES));
            // Reads back what was just bound; an empty snapshot binds null, so this branch is
            // skipped and no headers are written.
            ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder
                    .getRequestAttributes();
            if (requestAttributes != null) {
                HttpServletRequest request = requestAttributes.getRequest();
                doReflectSetparam(params, request, GLOBAL_TRACE_ID);
                doReflectSetparam(params, request, PARENT_TRACE_ID);
                doReflectSetparam(params, request, AUTHORIZATION_HEADER);
                doReflectSetparam(params, request, SHARDING_KEY);
                doReflectSetparam(params, request, TSF_TAGS);
            }
        }

        private static void doReflectSetparam(Map<String, Object> params, HttpServletRequest request, String tag) {
            Object value = params.get(tag);
            // Null means the submitter had no such header or id, and the request's existing value
            // is then left untouched.
            if (value != null) {
                reflectSetparam(request, tag, (String) value);
            }
        }

        // replaces a header on the request implementation, if it offers removeHeader/addHeader
        private static boolean reflectSetparam(HttpServletRequest request, String key, String value) {
            Class<? extends HttpServletRequest> requestClass = request.getClass();
            log.debug("request impl {}", requestClass.getName());

            try {
                // getMethod finds only public methods of the runtime class, so a request
                // implementation lacking either method ends in the catch block.
                Method methodRemoveHeader = requestClass.getMethod("removeHeader", String.class);
                methodRemoveHeader.invoke(request, key);
                Method methodAddHeader = requestClass.getMethod("addHeader", String.class, Object.class);
                methodAddHeader.invoke(request, key, value);
                return true;
            } catch (Exception e) {
                log.warn("{}", e.getMessage(), e);
                return false;
            }
        }
    }

    /**
     * Runnable wrapper built by TaskFactory; params holds the snapshot taken on the submitting
     * thread.
     */
    public static class WrappedRunnable implements Runnable {

        private final Runnable target;
        private final Map<String, Object> params;

        public WrappedRunnable(Runnable target, Map<String, Object> params) {
            this.target = target;
            this.params = params;
        }

        @Override
        public void run() {
            TaskFactory.deliveryHeades(this.params);
            // executing the task,
            // and using any bindings that are only in the parent thread.
            target.run();
        }
    }

    /**
     * Callable counterpart of WrappedRunnable; the target's result or exception passes through
     * unchanged.
     */
    public static class WrappedCallable<T> implements Callable<T> {

        private final Callable<T> target;
        private final Map<String, Object> params;

        public WrappedCallable(Callable<T> target, Map<String, Object> params) {
            this.target = target;
            this.params = params;
        }

        @Override
        public T call() throws Exception {
            TaskFactory.deliveryHeades(this.params);
            // executing the task,
            // and using any bindings that are only in the parent thread.
            return target.call();
        }
    }

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String SHARDING_KEY = "shardingKey";
    private static final String GLOBAL_TRACE_ID = "global-trace-id";
    private static final String PARENT_TRACE_ID = "parent-trace-id";
    private static final String TSF_TAGS = "tsf-tags";
    /**
     * Map key under which the snapshot keeps the RequestAttributes object itself rather than a
     * header value.
     */
    private static final String REQUEST_ATTRIBUTES = "requestAttributes";
}
