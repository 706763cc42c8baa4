/*
 * Converts between JSON arrays and Java arrays. convert turns an Object[] into a list of
 * JSONObject.wrap results. toArray builds a typed array from a JSONArray, converting each element
 * to the target component type through ArrayElementConverter, and accepts limits the adapter to
 * array target classes.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class ArrayTypeAdapter implements Deserializer, TypeConverter {

  @Override
  public final Object convert(Object source) {
    Object[] items = (Object[]) source;
    List<Object> result = new ArrayList<Object>();
    for (Object item : items) {
      result.add(JSONObject.wrap(item));
    }
    return result;
  }

  @Override
  public final Object toArray(Object source, Type targetType) {
    // Only an exact JSONArray is handled; any other source class, subclasses included, yields null
    // rather than an exception.
    if (!source.getClass().equals(JSONArray.class)) {
      return null;
    }
    JSONArray originalArray = (JSONArray) source;
    // A generic array type is not a Class, so there is no component type to take from it and it is
    // rejected.
    if (targetType instanceof GenericArrayType) {
      throw new IllegalArgumentException("Does not support generic array!");
    }
    // Get the class from Object[].class
    Class<?> componentType = ((Class<?>) targetType).getComponentType();
    int length = originalArray.length();
    Object array = Array.newInstance(componentType, length);
    // Convert each element to the component type
    for (int i = 0; i < length; i++) {
      Object originalValue = originalArray.opt(i);
      Object value = ArrayElementConverter.convert(originalValue, componentType);
      Array.set(array, i, value);
    }
    return array;
  }

  @Override
  public final boolean accepts(Class<?> targetType) {
    return targetType.isArray();
  }
}
