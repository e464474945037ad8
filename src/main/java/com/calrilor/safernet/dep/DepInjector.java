package com.calrilor.safernet.dep;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fills @Bind fields and wires @OnClick / @OnTextChanged methods of a target from the views of an
 * activity or of a root view (the root itself included). Views that are not found leave the field
 * null and get no listener. Binding again replaces the earlier listeners.
 */
public final class DepInjector {

    private interface ViewFinder {
        View find(int id);
    }

    private static final Map<TextView, TextWatcher> watchers = new WeakHashMap<>();

    private DepInjector() {
    }

    public static void bind(final Activity target) {
        inject(target, new ViewFinder() {
            @Override
            public View find(int id) {
                return target.findViewById(id);
            }
        });
    }

    public static void bind(Object target, final View root) {
        inject(target, new ViewFinder() {
            @Override
            public View find(int id) {
                return root == null ? null : root.findViewById(id);
            }
        });
    }

    private static void inject(Object target, ViewFinder finder) {
        for (Class<?> c = target.getClass(); c != null && !isFramework(c); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Bind bind = f.getAnnotation(Bind.class);
                if (bind != null) {
                    bindField(target, f, bind.value(), finder);
                }
            }
            for (Method m : c.getDeclaredMethods()) {
                OnClick click = m.getAnnotation(OnClick.class);
                if (click != null) {
                    for (int id : click.value()) {
                        View v = finder.find(id);
                        if (v != null) {
                            wireClick(v, new Handler(target, m, click.timeout()), click.fromTouch());
                        }
                    }
                }
                OnTextChanged text = m.getAnnotation(OnTextChanged.class);
                if (text != null) {
                    for (int id : text.value()) {
                        View v = finder.find(id);
                        if (v instanceof TextView) {
                            wireText((TextView) v, new Handler(target, m, 0));
                        }
                    }
                }
            }
        }
    }

    private static boolean isFramework(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.");
    }

    private static void bindField(Object target, Field f, int[] ids, ViewFinder finder) {
        Class<?> type = f.getType();
        Object value = null;
        try {
            if (type.isArray()) {
                value = Array.newInstance(type.getComponentType(), ids.length);
                for (int i = 0; i < ids.length; i++) {
                    Array.set(value, i, finder.find(ids[i]));
                }
            } else if (ids.length > 0) {
                value = finder.find(ids[0]);
            }
            f.setAccessible(true);
            f.set(target, value);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("@Bind " + f + " does not fit the view found", e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("@Bind " + f, e);
        }
    }

    private static void wireClick(View v, final Handler h, boolean fromTouch) {
        v.setOnClickListener(h);
        if (!fromTouch) {
            return;
        }
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setPressed(false);
                        if (e.getX() >= 0 && e.getY() >= 0 && e.getX() < view.getWidth() && e.getY() < view.getHeight()) {
                            h.onClick(view);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        view.setPressed(false);
                        break;
                }
                return true;
            }
        });
    }

    private static void wireText(TextView v, Handler h) {
        synchronized (watchers) {
            TextWatcher old = watchers.put(v, h);
            if (old != null) {
                v.removeTextChangedListener(old);
            }
        }
        v.addTextChangedListener(h);
    }

    private static class Handler implements View.OnClickListener, TextWatcher {
        private final Object target;
        private final Method method;
        private final long timeout;
        private boolean fired;
        private long lastFired;

        Handler(Object target, Method method, long timeout) {
            this.target = target;
            this.method = method;
            this.timeout = timeout;
            method.setAccessible(true);
        }

        @Override
        public void onClick(View v) {
            call(v);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            call(s);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        private void call(Object arg) {
            if (timeout > 0) {
                long now = SystemClock.uptimeMillis();
                if (fired && now - lastFired < timeout) {
                    return;
                }
                fired = true;
                lastFired = now;
            }
            try {
                if (method.getParameterTypes().length == 0) {
                    method.invoke(target);
                } else {
                    method.invoke(target, arg);
                }
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(method.toString(), e);
            }
        }
    }
}
