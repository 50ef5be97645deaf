/*
 * Stand-in for Otto's Bus (com.squareup.otto.Bus), a small working event bus: a(Object) = register,
 * b(Object) = post. Registering an object subscribes each of its (and its superclasses') methods annotated
 * with @k; posting an event calls, in the posting thread, every handler whose argument type the event is an
 * instance of. Events posted while handlers run are queued and delivered after them, in order.
 */
package com.e.a;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

public class b_2 {
    private final l _enforcer;
    private final List<Handler> _handlers = new CopyOnWriteArrayList<Handler>();
    private final ThreadLocal<Queue<Object[]>> _queue = new ThreadLocal<Queue<Object[]>>() {
        @Override
        protected Queue<Object[]> initialValue() {
            return new ArrayDeque<Object[]>();
        }
    };
    private final ThreadLocal<Boolean> _dispatching = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    public b_2(l enforcer) {
        _enforcer = enforcer;
    }

    public void a(Object object) {
        if (object == null) {
            throw new NullPointerException("Object to register must not be null.");
        }
        _enforcer.a(this);
        List<Handler> found = new ArrayList<Handler>();
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(k.class) || method.isBridge()) {
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != 1) {
                    throw new IllegalArgumentException("Method " + method + " has @Subscribe annotation but requires "
                            + parameterTypes.length + " arguments.  Methods must require a single argument.");
                }
                if (!Modifier.isPublic(method.getModifiers())) {
                    throw new IllegalArgumentException("Method " + method + " has @Subscribe annotation on "
                            + parameterTypes[0] + " but is not 'public'.");
                }
                method.setAccessible(true);
                found.add(new Handler(object, method, parameterTypes[0]));
            }
        }
        for (Handler handler : _handlers) {
            if (handler.target == object) {
                throw new IllegalArgumentException("Object already registered.");
            }
        }
        _handlers.addAll(found);
    }

    public void b(Object event) {
        if (event == null) {
            throw new NullPointerException("Event to post must not be null.");
        }
        _enforcer.a(this);
        Queue<Object[]> queue = _queue.get();
        for (Handler handler : _handlers) {
            if (handler.eventType.isInstance(event)) {
                queue.add(new Object[] { event, handler });
            }
        }
        if (_dispatching.get()) {
            return;
        }
        _dispatching.set(true);
        try {
            Object[] next;
            while ((next = queue.poll()) != null) {
                ((Handler) next[1]).handle(next[0]);
            }
        } finally {
            _dispatching.set(false);
        }
    }

    private static final class Handler {
        final Object target;
        final Method method;
        final Class<?> eventType;

        Handler(Object target, Method method, Class<?> eventType) {
            this.target = target;
            this.method = method;
            this.eventType = eventType;
        }

        void handle(Object event) {
            try {
                method.invoke(target, event);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException("Could not dispatch event: " + event.getClass() + " to handler " + method, cause);
            }
        }
    }
}
