/*
 * Robolectric creates this application for each test and calls afterTest when the test ends. That
 * hook uses reflection to null HSSN's static instance and Parse's eventuallyQueue, and to reset
 * ParseCorePlugins and ParsePlugins, so all of them start from scratch again. Any reflection
 * failure surfaces as an IllegalStateException.
 */
package com.selvevio.hssn;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The application under Robolectric (which picks a class named Test&lt;Application&gt;): after each
 * test it clears the singleton and Parse's initialisation, so the next test's application can be
 * made.
 */
public class TestHSSN extends HSSN implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            Field instance = HSSN.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field queue = Class.forName("com.parse.Parse").getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Class<?> core = Class.forName("com.parse.ParseCorePlugins");
            // ParseCorePlugins's reset is an instance method on its singleton, so getInstance is
            // invoked first and its result is the target; ParsePlugins's reset is called with a
            // null target, as a static method.
            invoke(core, invoke(core, null, "getInstance"), "reset");
            invoke(Class.forName("com.parse.ParsePlugins"), null, "reset");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Class<?> type, Object target, String name) throws Exception {
        // getDeclaredMethod finds only a no-argument method declared on that exact class, private
        // ones included, and setAccessible opens it for the call.
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }
}
