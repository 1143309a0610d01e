/*
 * Captures a generic type at runtime, either from the type argument of an anonymous subclass or
 * from an explicit Type. The type is canonicalized with Gson's $Gson$Types, and the raw class and
 * hash code are cached once at construction. A subclass that extends TypeToken without a type
 * argument throws. Two tokens are equal when their canonical types compare equal.
 */
package app.reflect.typetoken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import com.google.gson.internal.$Gson$Types;

public class TypeToken<T> {

  public final Class<? super T> rawType;

  public final Type type;

  public final int hash;

  public TypeToken() {
    Type superclass = this.getClass().getGenericSuperclass();
    if (superclass instanceof Class) {
      throw new RuntimeException("Missing type parameter.");
    }
    Type type = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    this.type = $Gson$Types.canonicalize(type);
    this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
    this.hash = this.type.hashCode();
  }

  public TypeToken(Type type) {
    if (type == null) {
      throw new NullPointerException();
    } else {
      this.type = $Gson$Types.canonicalize(type);
      this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
      this.hash = this.type.hashCode();
    }
  }

  @Override
  public final boolean equals(Object o) {
    return o instanceof TypeToken && $Gson$Types.equals(this.type, ((TypeToken<?>) o).type);
  }

  @Override
  public final int hashCode() {
    return this.hash;
  }

  @Override
  public final String toString() {
    return $Gson$Types.typeToString(this.type);
  }
}
