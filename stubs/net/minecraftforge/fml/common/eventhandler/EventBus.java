// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.*;
import java.util.*;

/** Calls each @SubscribeEvent method of a registered object (instance methods) or class (static methods) whose
 *  parameter accepts the posted event, in priority order, skipping cancelled events unless receiveCanceled. */
public class EventBus {
    private static final class Listener {
        final Object owner; final Object target; final Method method; final Class<?> eventType; final Type generic;
        final EventPriority priority; final boolean receiveCanceled; final long order;
        Listener(Object owner, Object target, Method method, Class<?> eventType, Type generic, SubscribeEvent sub, long order) {
            this.owner = owner; this.target = target; this.method = method; this.eventType = eventType; this.generic = generic;
            this.priority = sub.priority(); this.receiveCanceled = sub.receiveCanceled(); this.order = order;
        }
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());
    private long counter;

    public synchronized void register(Object target) {
        if (target == null || !registered.add(target)) return;
        boolean isClass = target instanceof Class;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) != isClass) continue;
            SubscribeEvent sub = annotation(type, m);
            if (sub == null) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0]))
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event argument");
            Type generic = null;
            if (GenericEvent.class.isAssignableFrom(params[0]) && m.getGenericParameterTypes()[0] instanceof ParameterizedType p) {
                Type arg = p.getActualTypeArguments()[0];
                if (arg instanceof ParameterizedType pa) arg = pa.getRawType();
                if (arg instanceof Class) generic = arg;
            }
            try { m.setAccessible(true); } catch (RuntimeException ignored) { }
            listeners.add(new Listener(target, isClass ? null : target, m, params[0], generic, sub, counter++));
        }
        listeners.sort(Comparator.<Listener>comparingInt(l -> l.priority.ordinal()).thenComparingLong(l -> l.order));
    }

    /**
     * This walks only the superclass chain, while Forge 1.12.2 also checks the interfaces a class
     * implements, so a class method overriding an annotated interface method is registered by
     * Forge but not here.
     */
    private static SubscribeEvent annotation(Class<?> type, Method m) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                SubscribeEvent s = c.getDeclaredMethod(m.getName(), m.getParameterTypes()).getAnnotation(SubscribeEvent.class);
                if (s != null) return s;
            } catch (NoSuchMethodException ignored) { }
        }
        return m.getAnnotation(SubscribeEvent.class);
    }

    public synchronized void unregister(Object target) {
        if (target == null || !registered.remove(target)) return;
        listeners.removeIf(l -> l.owner == target);
    }

    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) { snapshot = new ArrayList<>(listeners); }
        Type generic = event instanceof GenericEvent<?> g ? g.getGenericType() : null;
        for (Listener l : snapshot) {
            if (!l.eventType.isInstance(event)) continue;
            if (l.generic != null && !l.generic.equals(generic)) continue;
            if (event.isCanceled() && !l.receiveCanceled) continue;
            try {
                l.method.invoke(l.target, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException r) throw r;
                if (cause instanceof Error err) throw err;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }
}
