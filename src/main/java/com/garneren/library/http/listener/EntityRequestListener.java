/*
 * Parses a response body with fastjson into the type argument T that a concrete subclass gives
 * this class, and offers helpers that reduce such a type argument to a plain Class.
 */
package com.garneren.library.http.listener;

import com.alibaba.fastjson.JSON;
import com.garneren.library.http.RequestInterruptedException;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * 自定义Json解析器，客户端不需要对json进行判断，只需要关注具体某一个字段的值即可。
 *
 * @param <T> 解析器所对应的实体类,参数化Json解析器以后，就可以省去逻辑判断以及简单的字段重新映射，增加这种抽象是有利于强类型检测，以及正确的解析开销。
 * @see #bindData(String)
 */

public abstract class EntityRequestListener<T> extends AbstractRequestListener {

    @Override
    public Object bindData(String content) {
        // T is read from the direct superclass of the runtime class, so the subclass must itself
        // extend EntityRequestListener with a concrete argument, e.g. new
        // EntityRequestListener<User>(){}; a deeper subclass or raw use breaks the cast or finds
        // the wrong type.
        Type genType = getClass().getGenericSuperclass();
        Type genericClass = ((ParameterizedType) genType).getActualTypeArguments()[0];
        return JSON.parseObject(content, genericClass);
    }

    public Class<T> getSuperClassGenricType(int index) throws RequestInterruptedException {
        Type genType = getClass().getGenericSuperclass();
        return getGenericClass((ParameterizedType) genType, 0);
    }

    private Class getGenericClass(ParameterizedType parameterizedType, int i) {
        Object genericClass = parameterizedType.getActualTypeArguments()[i];
        // Reduces the argument to a Class: List<User> becomes List, a generic array type goes to
        // its component's class, and a type variable goes to its first bound.
        if (genericClass instanceof ParameterizedType) {
            genericClass = ((ParameterizedType) genericClass).getRawType();
        } else if (genericClass instanceof GenericArrayType) {
            genericClass = getClass(((GenericArrayType) genericClass).getGenericComponentType(), 0);
        } else if (genericClass instanceof TypeVariable) {
            genericClass = getClass(((TypeVariable) genericClass).getBounds()[0], 0);
        }
        return (Class) genericClass;
    }

    private Class getClass(Type type, int i) {
        Class clazz;
        // Recursive form of the same reduction, following type-variable bounds until a
        // parameterized or plain class is reached.
        if (type instanceof ParameterizedType) {
            System.out.println("1111111");
            clazz = (Class) ((ParameterizedType) type).getRawType();
        } else if (type instanceof TypeVariable) {
            System.out.println("--------" + getClass(((TypeVariable) type).getBounds()[0], 0).getName());
            clazz = getClass(((TypeVariable) type).getBounds()[0], 0);
        } else {
            clazz = (Class) type;
        }
        return clazz;
    }

}
