/*
 * Dispatches events to annotated handler methods, keyed by the event's exact runtime class, so a
 * subclass event never reaches handlers declared for its supertype. register scans the
 * subscriber's own class for Subscribe methods that take exactly one parameter. It files one
 * Subscription per method in a per-type list sorted by descending priority, and records subscriber
 * to types in a reverse map that unregister uses. post reads that list and passes each entry to
 * postToSubscription, which picks a thread by ThreadMode before invokeSubscriber calls the method
 * through reflection. postSticky also caches the last event of each class, and a sticky handler
 * receives that cached event as soon as it is registered.
 */
package com.cyrano.tvlauncher.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 轻量级事件总线
 * <p>
 * 特性：
 * - 基于注解的订阅（@Subscribe）
 * - 支持线程模式（POSTING / MAIN / MAIN_ORDERED / BACKGROUND / ASYNC）
 * - 支持优先级和粘性事件
 */
public class EventBus {

    private static final String TAG = "EventBus";
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * before the constructor has finished.
     */
    private static volatile EventBus sInstance;

    // 注册表：EventType -> List<Subscription>
    private final Map<Class<?>, CopyOnWriteArrayList<Subscription>> mSubscriptionsByType =
            new HashMap<>();
    // 注册表：Subscriber -> List<EventType>
    private final Map<Object, List<Class<?>>> mTypesBySubscriber =
            new HashMap<>();
    // 粘性事件缓存
    private final Map<Class<?>, Object> mStickyEvents = new HashMap<>();

    /**
     * Bound to the main looper: MAIN deliveries from other threads and every MAIN_ORDERED delivery
     * are queued here.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by BACKGROUND and ASYNC deliveries. Once release has shut it down, execute rejects
     * new tasks with RejectedExecutionException under the default policy.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    private SubscriberMethodFinder mMethodFinder = new SubscriberMethodFinder();

    private EventBus() {
    }

    public static EventBus getInstance() {
        if (sInstance == null) {
            synchronized (EventBus.class) {
                if (sInstance == null) {
                    sInstance = new EventBus();
                }
            }
        }
        return sInstance;
    }

    /**
     * 线程模式
     */
    public enum ThreadMode {
        POSTING,    // 当前线程
        MAIN,       // 主线程（已在主线程时直接调用）
        MAIN_ORDERED, // 主线程（异步发送）
        BACKGROUND, // 后台线程
        ASYNC       // 线程池异步
    }

    /**
     * 订阅注解
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Subscribe {
        ThreadMode threadMode() default ThreadMode.POSTING;

        /** 粘性事件 */
        boolean sticky() default false;

        /** 优先级：越大越先收到 */
        int priority() default 0;
    }

    // ==================== 核心 API ====================

    /**
     * 注册订阅者
     */
    public void register(Object subscriber) {
        // A null subscriber fails here with NullPointerException, before any state is touched.
        Class<?> subscriberClass = subscriber.getClass();
        // isRegistered is true only after at least one handler was recorded, so a class with no
        // Subscribe methods is scanned again on every call.
        if (isRegistered(subscriber)) {
            return;
        }
        // Reflection runs outside the lock. The finder sees only methods declared on this exact
        // class, not inherited ones.
        List<SubscriberMethod> subscriberMethods =
                mMethodFinder.findSubscriberMethods(subscriberClass);
        // The lock is held for all of this subscriber's methods, so post never sees half of a
        // registration. A sticky POSTING handler therefore runs while this lock is held.
        synchronized (this) {
            for (SubscriberMethod subscriberMethod : subscriberMethods) {
                subscribe(subscriber, subscriberMethod);
            }
        }
    }

    /**
     * 取消注册
     */
    public void unregister(Object subscriber) {
        List<Class<?>> subscribedTypes;
        synchronized (this) {
            // The reverse map can list a type twice when one subscriber has two handlers for it.
            // The first unsubscribe call then removes both entries, and the second finds nothing
            // left to remove.
            subscribedTypes = mTypesBySubscriber.remove(subscriber);
            if (subscribedTypes != null) {
                for (Class<?> eventType : subscribedTypes) {
                    unsubscribe(subscriber, eventType);
                }
            }
        }
    }

    /**
     * 发送事件
     */
    public void post(Object event) {
        Class<?> eventType = event.getClass();
        CopyOnWriteArrayList<Subscription> subscriptions;
        synchronized (this) {
            // Only the lookup is locked. Iterating a CopyOnWriteArrayList walks a snapshot, so
            // handlers may register or unregister during delivery without disturbing this loop.
            subscriptions = mSubscriptionsByType.get(eventType);
        }
        if (subscriptions == null || subscriptions.isEmpty()) {
            new StringBuilder().append("No subscribers for event: ").append(eventType.getName());
            return;
        }
        // Entries are stored highest priority first, and equal priorities stay in registration
        // order.
        for (Subscription subscription : subscriptions) {
            postToSubscription(subscription, event);
        }
    }

    /**
     * 发送粘性事件
     */
    public void postSticky(Object event) {
        synchronized (mStickyEvents) {
            // Keyed by runtime class, so a new sticky event replaces the previous one of the same
            // class. The event is then delivered like any plain post.
            mStickyEvents.put(event.getClass(), event);
        }
        post(event);
    }

    /**
     * 取消粘性事件
     */
    public boolean removeStickyEvent(Object event) {
        synchronized (mStickyEvents) {
            Class<?> eventType = event.getClass();
            Object stickyEvent = mStickyEvents.get(eventType);
            // Compared with equals, so the cache is left unchanged unless the cached event equals
            // the argument.
            if (event.equals(stickyEvent)) {
                mStickyEvents.remove(eventType);
                return true;
            }
        }
        return false;
    }

    /**
     * 取消粘性事件（按类型）
     */
    public <T> T removeStickyEvent(Class<T> eventType) {
        synchronized (mStickyEvents) {
            // Returns the removed event, or null when none was cached. cast throws
            // ClassCastException only if the stored object is not of that type.
            return eventType.cast(mStickyEvents.remove(eventType));
        }
    }

    /**
     * 获取粘性事件
     */
    public <T> T getStickyEvent(Class<T> eventType) {
        synchronized (mStickyEvents) {
            return eventType.cast(mStickyEvents.get(eventType));
        }
    }

    /**
     * 检查是否已注册
     */
    public boolean isRegistered(Object subscriber) {
        synchronized (this) {
            return mTypesBySubscriber.containsKey(subscriber);
        }
    }

    /**
     * 释放所有资源
     */
    public void release() {
        // The lock order is this and then mStickyEvents, the same order subscribe uses under
        // register, so the two locks are always taken in one order. Cleared subscriptions keep
        // active set to true, so deliveries already queued still run.
        synchronized (this) {
            mSubscriptionsByType.clear();
            mTypesBySubscriber.clear();
            synchronized (mStickyEvents) {
                mStickyEvents.clear();
            }
        }
        if (!mExecutor.isShutdown()) {
            mExecutor.shutdown();
        }
    }

    /**
     * 移除所有粘性事件
     */
    public void removeAllStickyEvents() {
        synchronized (mStickyEvents) {
            mStickyEvents.clear();
        }
    }

    /**
     * 中断事件传递（不支持，仅占位）
     */
    public void cancelEventDelivery(Object event) {
        // 轻量版不支持中断
    }

    // ==================== 内部实现 ====================

    private void subscribe(Object subscriber, SubscriberMethod subscriberMethod) {
        // Always called while holding this lock, so both registry maps are changed together.
        Class<?> eventType = subscriberMethod.eventType;
        Subscription subscription = new Subscription(subscriber, subscriberMethod);

        // 按优先级排序插入
        CopyOnWriteArrayList<Subscription> subscriptions =
                mSubscriptionsByType.get(eventType);
        if (subscriptions == null) {
            subscriptions = new CopyOnWriteArrayList<>();
            mSubscriptionsByType.put(eventType, subscriptions);
        }
        // Inserts before the first entry with strictly lower priority, or at the end. Example:
        // priorities [5,3,3,0] plus a new 3 stop at i=3 and give [5,3,3,new 3,0].
        int size = subscriptions.size();
        for (int i = 0; i <= size; i++) {
            if (i == size || subscriberMethod.priority > subscriptions.get(i).subscriberMethod.priority) {
                subscriptions.add(i, subscription);
                break;
            }
        }

        // 记录反向映射
        List<Class<?>> eventTypes = mTypesBySubscriber.get(subscriber);
        if (eventTypes == null) {
            eventTypes = new ArrayList<>();
            mTypesBySubscriber.put(subscriber, eventTypes);
        }
        // Duplicates are kept on purpose, one per handler method.
        eventTypes.add(eventType);

        // 粘性事件立即发送
        if (subscriberMethod.sticky) {
            Object stickyEvent;
            synchronized (mStickyEvents) {
                stickyEvent = mStickyEvents.get(eventType);
            }
            if (stickyEvent != null) {
                postToSubscription(subscription, stickyEvent);
            }
        }
    }

    /**
     * Matches subscribers by identity (==), while the reverse map is keyed by equals and hashCode.
     */
    private void unsubscribe(Object subscriber, Class<?> eventType) {
        CopyOnWriteArrayList<Subscription> subscriptions =
                mSubscriptionsByType.get(eventType);
        if (subscriptions == null) {
            return;
        }
        int size = subscriptions.size();
        for (int i = 0; i < size; i++) {
            Subscription subscription = subscriptions.get(i);
            if (subscription.subscriber == subscriber) {
                // Cleared first, so any delivery already queued on the handler or the pool is
                // dropped by invokeSubscriber.
                subscription.active = false;
                subscriptions.remove(i);
                // Steps back one place because remove shifts the next element into slot i, which
                // must still be checked.
                i--;
                size--;
            }
        }
    }

    private void postToSubscription(Subscription subscription, Object event) {
        // MAIN runs inline only when already on the main thread, and MAIN_ORDERED always queues,
        // even from the main thread. BACKGROUND runs inline off the main thread and uses the pool
        // otherwise, while ASYNC always uses the pool.
        switch (subscription.subscriberMethod.threadMode) {
            case MAIN:
                if (isMainThread()) {
                    invokeSubscriber(subscription, event);
                } else {
                    mMainHandler.post(() -> invokeSubscriber(subscription, event));
                }
                break;
            case MAIN_ORDERED:
                mMainHandler.post(() -> invokeSubscriber(subscription, event));
                break;
            case BACKGROUND:
                if (isMainThread()) {
                    mExecutor.execute(() -> invokeSubscriber(subscription, event));
                } else {
                    invokeSubscriber(subscription, event);
                }
                break;
            case ASYNC:
                mExecutor.execute(() -> invokeSubscriber(subscription, event));
                break;
            case POSTING:
            default:
                invokeSubscriber(subscription, event);
                break;
        }
    }

    private void invokeSubscriber(Subscription subscription, Object event) {
        // Checked when the call actually runs, not when it was scheduled, so an unregister that
        // wins the race suppresses delivery.
        if (!subscription.active) {
            return;
        }
        try {
            // Exceptions from a handler, wrapped in InvocationTargetException, are caught and
            // logged, so one failing handler does not stop the rest.
            subscription.subscriberMethod.method.invoke(subscription.subscriber, event);
        } catch (Exception e) {
            Log.e(TAG, "Failed to invoke subscriber for event: " + event.getClass().getName(), e);
        }
    }

    private boolean isMainThread() {
        // The current thread is the main thread exactly when its looper is the main looper. A
        // thread with no looper gets null and counts as a background thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // ==================== 内部类 ====================

    /**
     * 订阅关系
     */
    static class Subscription {
        final Object subscriber;
        final SubscriberMethod subscriberMethod;
        /**
         * Volatile because unregister writes it on one thread and queued deliveries read it on the
         * handler or pool thread.
         */
        volatile boolean active = true;

        Subscription(Object subscriber, SubscriberMethod subscriberMethod) {
            this.subscriber = subscriber;
            this.subscriberMethod = subscriberMethod;
        }
    }

    /**
     * 订阅方法信息
     */
    static class SubscriberMethod {
        final Method method;
        final Class<?> eventType;
        final ThreadMode threadMode;
        final int priority;
        final boolean sticky;

        SubscriberMethod(Method method, Class<?> eventType, ThreadMode threadMode,
                         int priority, boolean sticky) {
            this.method = method;
            this.eventType = eventType;
            this.threadMode = threadMode;
            this.priority = priority;
            this.sticky = sticky;
        }
    }

    /**
     * 反射查找订阅方法
     */
    static class SubscriberMethodFinder {

        /**
         * Bridge and synthetic access-flag bits. Methods carrying them are skipped so one
         * annotated handler is not registered twice with different parameter types.
         */
        private static final int BRIDGE = 0x40;
        private static final int SYNTHETIC = 0x1000;
        private static final int MODIFIERS_IGNORE = BRIDGE | SYNTHETIC;

        List<SubscriberMethod> findSubscriberMethods(Class<?> subscriberClass) {
            List<SubscriberMethod> result = new ArrayList<>();
            // getDeclaredMethods includes private methods but excludes inherited ones.
            for (Method method : subscriberClass.getDeclaredMethods()) {
                Subscribe annotation = method.getAnnotation(Subscribe.class);
                if (annotation != null
                        && (method.getModifiers() & MODIFIERS_IGNORE) == 0) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    // Handlers with zero or several parameters are skipped, and the rest of the
                    // class is still scanned.
                    if (parameterTypes.length != 1) {
                        new StringBuilder().append("Method ").append(method).append(" must have exactly 1 parameter");
                        continue;
                    }
                    Class<?> eventType = parameterTypes[0];
                    ThreadMode threadMode = annotation.threadMode();
                    int priority = annotation.priority();
                    boolean sticky = annotation.sticky();
                    // Makes private handlers callable by invokeSubscriber.
                    method.setAccessible(true);
                    result.add(new SubscriberMethod(method, eventType, threadMode, priority, sticky));
                }
            }
            return result;
        }
    }
}
