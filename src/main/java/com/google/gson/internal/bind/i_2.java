package com.google.gson.internal.bind;

import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.s_2;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.t_2;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Type adapter factory that reflects over the fields of a class.
 */
public final class i_2 implements t_2 {
    private final com.google.gson.internal.b_2 b;
    private final com.google.gson.d_2 c;
    private final com.google.gson.internal.c_2 d;
    private final d_2 e;

    public i_2(com.google.gson.internal.b_2 constructorConstructor, com.google.gson.d_2 fieldNamingPolicy, com.google.gson.internal.c_2 excluder, d_2 jsonAdapterFactory) {
        this.b = constructorConstructor;
        this.c = fieldNamingPolicy;
        this.d = excluder;
        this.e = jsonAdapterFactory;
    }

    /**
     * Builds the bound field for one JSON name. An adapter named by the field's annotation takes
     * precedence; otherwise the context supplies one for the resolved field type.
     */
    private i_2.c_2 b(final com.google.gson.e_2 context, final Field field, final String name, final com.google.gson.reflect.a_2<?> fieldType, boolean serialize, boolean deserialize) {
        final boolean isPrimitive = com.google.gson.internal.i_2.a(fieldType.f());

        q0.b_2 annotation = field.getAnnotation(q0.b_2.class);
        s_2 mapped = null;
        if (annotation != null) {
            mapped = this.e.b(this.b, context, fieldType, annotation);
        }
        // Captured before the fallback below, because after it mapped is never null.
        final boolean jsonAdapterPresent = mapped != null;
        if (mapped == null) {
            mapped = context.p(fieldType);
        }

        final s_2 typeAdapter = mapped;
        return new i_2.c_2(name, serialize, deserialize) {
            @Override
            void b(JsonWriter writer, Object value) throws IOException, IllegalAccessException {
                Object fieldValue = field.get(value);
                // Annotation-chosen adapters are used as they are; any other adapter is wrapped
                // together with the field's declared type on each write.
                s_2 t = jsonAdapterPresent ? typeAdapter : new m_2(context, typeAdapter, fieldType.h());
                t.i(writer, fieldValue);
            }

            @Override
            void a(JsonReader reader, Object value) throws IOException, IllegalAccessException {
                Object fieldValue = typeAdapter.e(reader);
                // A null result is stored only when isPrimitive is false; otherwise the field
                // keeps the value it got at construction.
                if (fieldValue != null || !isPrimitive) {
                    field.set(value, fieldValue);
                }
            }

            @Override
            public boolean c(Object value) throws IOException, IllegalAccessException {
                return b && field.get(value) != value;
            }
        };
    }

    static boolean d(Field field, boolean serialize, com.google.gson.internal.c_2 excluder) {
        return !excluder.d(field.getType(), serialize) && !excluder.g(field, serialize);
    }

    private Map<String, i_2.c_2> e(com.google.gson.e_2 context, com.google.gson.reflect.a_2<?> type, Class<?> raw) {
        // LinkedHashMap keeps insertion order, which is the order b_2.i writes properties in: a
        // class's own fields first, then each superclass's fields.
        Map result = new LinkedHashMap();
        // An interface contributes no fields, so an empty map is returned.
        if (raw.isInterface()) {
            return result;
        } else {
            Type declaredType = type.h();

            // Walks up the hierarchy, stopping before Object. raw is re-read from the superclass
            // token built at the end of each pass.
            for (; raw != Object.class; raw = type.f()) {
                Field[] fields = raw.getDeclaredFields();
                int fieldCount = fields.length;

                i_2.c_2 boundField;
                for (int index = 0; index < fieldCount; ++index) {
                    Field field = fields[index];
                    boolean serialize = this.c(field, true);
                    boolean deserialize = this.c(field, false);
                    if (serialize || deserialize) {
                        f.b(field);
                        // Type variables in the field's generic type are resolved against the
                        // current type, so a field of type T read through a Box<String> token
                        // becomes String.
                        Type fieldType = $Gson$Types.p(type.h(), raw, field.getGenericType());
                        List<String> fieldNames = this.f(field);
                        boundField = null;

                        int last = fieldNames.size();
                        for (int i = 0; i < last; ++i) {
                            String name = (String) fieldNames.get(i);
                            // Only the first name is written; alternates are read-only, so a field
                            // is never serialized twice.
                            if (i != 0) {
                                serialize = false;
                            }

                            // put replaces any earlier entry. The first entry displaced is kept so
                            // the clash can be reported once all names of this field are
                            // registered.
                            i_2.c_2 previous = (i_2.c_2) result.put(
                                    name, b(context, field, name, com.google.gson.reflect.a_2.c(fieldType), serialize, deserialize));
                            if (boundField == null) {
                                boundField = previous;
                            }
                        }

                        if (boundField != null) {
                            // Subclass fields are registered first, so a superclass field reusing
                            // one of their names ends up here.
                            throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named " + boundField.a);
                        }
                    }
                }

                // The superclass is resolved against the current type so inherited generic fields
                // also get concrete types.
                type = com.google.gson.reflect.a_2.c($Gson$Types.p(
                        type.h(), raw, raw.getGenericSuperclass()));
            }

            return result;
        }
    }

    /**
     * An annotation yields its value followed by its alternates, e.g. value "id" with alternates
     * {"ID", "uid"} gives [id, ID, uid]. Without the annotation the naming policy's translation is
     * the only name.
     */
    private List<String> f(Field f) {
        q0.c_2 annotation = f.getAnnotation(q0.c_2.class);
        if (annotation == null) {
            String name = c.translateName(f);
            return Collections.singletonList(name);
        } else {
            String serializedName = annotation.value();
            String[] alternates = annotation.alternate();
            if (alternates.length == 0) {
                return Collections.singletonList(serializedName);
            } else {
                List<String> fieldNames = new ArrayList(alternates.length + 1);
                fieldNames.add(serializedName);
                String[] names = alternates;
                int count = alternates.length;

                for (int index = 0; index < count; ++index) {
                    String alternate = names[index];
                    fieldNames.add(alternate);
                }

                return fieldNames;
            }
        }
    }

    @Override
    public <T> s_2<T> a(com.google.gson.e_2 gson, com.google.gson.reflect.a_2<T> type) {
        Class<Object> raw = Object.class;
        Class<? super T> clz = type.f();
        // Object is assignable from every class, interface and array type but from no primitive
        // type, so only primitive tokens are declined.
        if (!raw.isAssignableFrom(clz)) {
            return null;
        } else {
            com.google.gson.internal.g_2<T> constructor = this.b.a(type);
            return new i_2.b_2(constructor, this.e(gson, type, clz));
        }
    }

    public boolean c(Field field, boolean serialize) {
        return d(field, serialize, this.d);
    }

    abstract static class c_2 {
        final String a;
        final boolean b;
        final boolean c;

        protected c_2(String name, boolean serialized, boolean deserialized) {
            this.a = name;
            this.b = serialized;
            this.c = deserialized;
        }

        abstract void a(JsonReader in, Object value) throws IOException, IllegalAccessException;

        abstract void b(JsonWriter jsonWriter, Object value) throws IOException, IllegalAccessException;

        abstract boolean c(Object value) throws IOException, IllegalAccessException;
    }

    public static final class b_2<T> extends s_2<T> {
        private final com.google.gson.internal.g_2<T> a;
        private final Map<String, i_2.c_2> b;

        b_2(com.google.gson.internal.g_2<T> constructor, Map<String, i_2.c_2> boundFields) {
            this.a = constructor;
            this.b = boundFields;
        }

        @Override
        public T e(JsonReader in) throws IOException {
            // A JSON null gives null without running the constructor.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            } else {
                T instance = this.a.a();

                try {
                    in.beginObject();

                    while (in.hasNext()) {
                        String name = in.nextName();
                        i_2.c_2 field = (i_2.c_2) this.b.get(name);
                        // Unknown names and fields excluded from deserialization are skipped
                        // together with their whole value.
                        if (field != null && field.c) {
                            field.a(in, instance);
                        } else {
                            in.skipValue();
                        }
                    }
                } catch (IllegalStateException ex) {
                    // JsonReader signals a token of the wrong kind, such as an array where an
                    // object is expected, with IllegalStateException; it is reported as a syntax
                    // error.
                    throw new JsonSyntaxException(ex);
                } catch (IllegalAccessException ex) {
                    throw new AssertionError(ex);
                }

                in.endObject();
                return instance;
            }
        }

        @Override
        public void i(JsonWriter out, T value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.beginObject();

                try {
                    Iterator iterator = this.b.values().iterator();

                    while (iterator.hasNext()) {
                        i_2.c_2 boundField = (i_2.c_2) iterator.next();
                        // When c returns false, both the name and the value are left out.
                        if (boundField.c(value)) {
                            out.name(boundField.a);
                            boundField.b(out, value);
                        }
                    }
                } catch (IllegalAccessException ex) {
                    throw new AssertionError(ex);
                }

                out.endObject();
            }
        }
    }

    private final com.google.gson.internal.reflect.b_2 f = com.google.gson.internal.reflect.b_2.a();

}
