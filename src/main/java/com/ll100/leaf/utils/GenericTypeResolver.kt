/*
 * Uses reflection to find the class passed as a type argument to a generic superclass. It walks up
 * from the object's class to the nearest class whose direct superclass is parameterized, then
 * reads that superclass's i-th actual type argument. An argument that is itself parameterized is
 * reduced to its raw class.
 */
package com.ll100.leaf.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object GenericTypeResolver {
    fun <T> getTypeArgument(target: Any, i: Int): Class<T>? {
        return getTypeArgumentFromClass(target.javaClass, i)
    }

    fun <T> getTypeArgumentFromClass(clazz: Class<*>, i: Int): Class<T>? {
        val parameterizedClass = findParameterizedClass(clazz)
        if (parameterizedClass == null) {
            return null
        } else {
            val superClass = parameterizedClass.genericSuperclass as ParameterizedType
            return resolveTypeArgument(superClass, i)
        }
    }

    private fun findParameterizedClass(clazz: Class<*>?): Class<*>? {
        var parameterizedClass = clazz
        // Stops at the nearest match. For C extends B<Foo> and B extends A<Bar>, it returns C,
        // which yields Foo. If no class matches, the result is null.
        while (parameterizedClass != null) {
            if (parameterizedClass.genericSuperclass is ParameterizedType) {
                return parameterizedClass
            }
            parameterizedClass = parameterizedClass.superclass
        }
        return null
    }

    private fun <T> resolveTypeArgument(parameterizedType: ParameterizedType, i: Int): Class<T> {
        // An i outside the argument list throws ArrayIndexOutOfBoundsException.
        var type: Type = parameterizedType.actualTypeArguments[i]
        if (type is ParameterizedType) {
            // For example, a List<String> argument resolves to List.
            type = type.rawType
        }
        // A type variable or wildcard argument is not a Class, so this cast throws
        // ClassCastException.
        return type as Class<T>
    }
}
