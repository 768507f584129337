// Stand-in for the social SDK's GraphObject: typed views of a JSON answer. A getter getFooBar()
// reads the property "foo_bar"; a GraphObjectList getter views a JSON array.
package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractList;
import java.util.Locale;

public interface GraphObject {

    final class Factory {
        private Factory() {
        }

        public static <T extends GraphObject> T create(final JSONObject json, Class<T> graphObjectClass) {
            return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
                    new Class<?>[] {graphObjectClass}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if (method.getDeclaringClass() == Object.class) {
                        if (name.equals("equals")) {
                            return proxy == args[0];
                        }
                        return name.equals("hashCode") ? (Object) System.identityHashCode(proxy) : json.toString();
                    }
                    String key = name.substring(3).replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.US);
                    Object value = json.isNull(key) ? null : json.opt(key);
                    if (method.getReturnType() == GraphObjectList.class) {
                        return value == null ? null : new JsonList<GraphObject>((JSONArray) value, GraphObject.class);
                    }
                    // Every value that is not a list comes back as its string, whatever the
                    // getter's return type; the SDK's proxy converts the value to the declared
                    // type instead.
                    return value == null ? null : value.toString();
                }
            }));
        }

        private static final class JsonList<T extends GraphObject> extends AbstractList<T> implements GraphObjectList<T> {
            private final JSONArray array;
            private final Class<T> type;

            private JsonList(JSONArray array, Class<T> type) {
                this.array = array;
                this.type = type;
            }

            @Override
            public T get(int index) {
                if (index < 0 || index >= array.length()) {
                    throw new IndexOutOfBoundsException("index " + index + ", size " + array.length());
                }
                return Factory.create(array.optJSONObject(index), type);
            }

            @Override
            public int size() {
                return array.length();
            }

            public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
                return new JsonList<U>(array, graphObjectClass);
            }
        }
    }
}
