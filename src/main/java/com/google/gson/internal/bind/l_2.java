package com.google.gson.internal.bind;

import com.google.gson.JsonParseException;
import com.google.gson.p_2;
import com.google.gson.q_2;
import com.google.gson.s_2;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.t_2;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Adapts a tree-style serializer/deserializer as a streaming type adapter. Since the
 * tree adapter may be serialization-only or deserialization-only, this class
 * has a facility to lookup a delegate type adapter on demand.
 */
public final class l_2<T> extends s_2<T> {
    private final q_2<T> a;
    private final com.google.gson.j_2<T> b;
    final com.google.gson.e_2 c;
    private final com.google.gson.reflect.a_2<T> d;
    private final t_2 e;
    /**
     * A single context object is reused for every call; all of its methods forward to c.
     */
    private final l_2<T>.b_2 f = new b_2();
    private s_2<T> g;

    public l_2(q_2<T> serializer, com.google.gson.j_2<T> deserializer, com.google.gson.e_2 gson, com.google.gson.reflect.a_2<T> typeToken, t_2 skipPast) {
        this.a = serializer;
        this.b = deserializer;
        this.c = gson;
        this.d = typeToken;
        this.e = skipPast;
    }

    @Override
    public T e(JsonReader in) throws IOException {
        if (this.b == null) {
            // Without a deserializer, reading goes entirely to the delegate.
            return this.j().e(in);
        } else {
            com.google.gson.k_2 value = com.google.gson.internal.j_2.a(in);
            return value.s() ? null : this.b.a(value, this.d.h(), this.f);
        }
    }

    @Override
    public void i(JsonWriter out, T value) throws IOException {
        if (this.a == null) {
            this.j().i(out, value);
        } else if (value == null) {
            out.nullValue();
        } else {
            com.google.gson.k_2 tree = this.a.a(value, this.d.h(), this.f);
            com.google.gson.internal.j_2.b(tree, out);
        }
    }

    /**
     * The delegate is looked up on first need and cached in g. An adapter that has both a
     * serializer and a deserializer never resolves one.
     */
    private s_2<T> j() {
        s_2 d = this.g;
        return d != null ? d : (this.g = this.c.r(this.e, this.d));
    }

    public static t_2 k(com.google.gson.reflect.a_2<?> exactType, Object typeAdapter) {
        return new l_2.c_2(typeAdapter, exactType, false, (Class) null);
    }

    public static t_2 l(com.google.gson.reflect.a_2<?> exactType, Object typeAdapter) {
        boolean matchRawType = exactType.h() == exactType.f();
        return new l_2.c_2(typeAdapter, exactType, matchRawType, (Class) null);
    }

    public static t_2 m(Class<?> hierarchyType, Object typeAdapter) {
        return new l_2.c_2(typeAdapter, (com.google.gson.reflect.a_2) null, false, hierarchyType);
    }

    private final class b_2 implements p_2, com.google.gson.i_2 {
        @Override
        public com.google.gson.k_2 c(Object src) {
            return l_2.this.c.G(src);
        }

        @Override
        public com.google.gson.k_2 b(Object src, Type typeOfSrc) {
            return l_2.this.c.H(src, typeOfSrc);
        }

        @Override
        public <R> R a(com.google.gson.k_2 json, Type typeOfT) throws JsonParseException {
            return l_2.this.c.j(json, typeOfT);
        }
    }

    private static final class c_2 implements t_2 {
        private final q_2<?> e;
        private final com.google.gson.j_2<?> f;
        private final com.google.gson.reflect.a_2<?> b;
        private final boolean c;
        private final Class<?> d;

        c_2(Object typeAdapter, com.google.gson.reflect.a_2<?> typeToken, boolean matchRawType, Class<?> hierarchyType) {
            this.e = typeAdapter instanceof q_2 ? (q_2) typeAdapter : null;
            this.f = typeAdapter instanceof com.google.gson.j_2 ? (com.google.gson.j_2) typeAdapter : null;
            // The check passes when at least one of the two casts above succeeded.
            com.google.gson.internal.a_2.a(this.e != null || this.f != null);
            this.b = typeToken;
            this.c = matchRawType;
            this.d = hierarchyType;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> s_2<T> a(com.google.gson.e_2 gson, com.google.gson.reflect.a_2<T> type) {
            // Matches the exact type (or its raw type when allowed), otherwise any subtype of the hierarchy type
            boolean matches = this.b != null
                    ? this.b.equals(type) || this.c && this.b.h() == type.f()
                    : this.d.isAssignableFrom(type.f());
            // The new adapter receives this factory as its skipPast argument for its delegate
            // lookup.
            return matches
                    ? new l_2<T>((q_2<T>) this.e, (com.google.gson.j_2<T>) this.f, gson, type, this)
                    : null;
        }
    }
}
