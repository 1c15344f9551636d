package ins.framework.aop.constant;

import java.util.UUID;

/**
 * Holds this thread's own global and local trace ids, each made on its first read in the thread.
 */
public final class AopThreadLocal {

    private static final ThreadLocal<String> GLOBAL_TRACE_ID = ThreadLocal.withInitial(() -> UUID.randomUUID().toString());
    private static final ThreadLocal<String> LOCAL_TRACE_ID = ThreadLocal.withInitial(() -> UUID.randomUUID().toString());

    private AopThreadLocal() {
    }

    public static String getGlobalTraceId() {
        return GLOBAL_TRACE_ID.get();
    }

    public static String getLocalTraceId() {
        return LOCAL_TRACE_ID.get();
    }
}
