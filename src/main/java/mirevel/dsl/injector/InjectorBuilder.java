/*
 * Records type-to-instance bindings in one static map shared by all callers; BIND starts a
 * binding, and toInstance stores it, replacing any earlier instance for that type.
 */
package mirevel.dsl.injector;

import java.util.HashMap;
import java.util.Map;

/**
 * 注入器的绑定: BIND(类型).toInstance(实例)
 */
public class InjectorBuilder {

    private static final Map<Class<?>, Object> bindings = new HashMap<Class<?>, Object>();

    public static <T> Binding<T> BIND(Class<T> type) {
        return new Binding<T>(type);
    }

    public static class Binding<T> {

        private final Class<T> type;

        private Binding(Class<T> type) {
            this.type = type;
        }

        public void toInstance(T instance) {
            bindings.put(type, instance);
        }
    }
}
