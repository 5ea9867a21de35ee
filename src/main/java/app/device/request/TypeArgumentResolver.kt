/*
 * Uses reflection to find the class that a subclass passed as a generic type argument to its
 * superclass.
 */
package app.device.request

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object TypeArgumentResolver {
    fun <T> resolveTypeArgument(target: Any, i: Int): Class<T>? {
        return resolveClassTypeArgument(target.javaClass, i)
    }

    fun <T>resolveClassTypeArgument(clazz: Class<*>, i: Int): Class<T>? {
        val parameterizedClass = findParameterizedSuperclass(clazz)

        if (parameterizedClass != null) {
            return extractTypeArgument(parameterizedClass.genericSuperclass as ParameterizedType, i)
        }

        return null
    }

    /**
     * Walks up from the runtime class to the first class whose declared superclass carries type
     * arguments, and returns null if none does. For example, RegisterDeviceRequest qualifies
     * because its superclass is ApiRequest<Device>.
     */
    private fun findParameterizedSuperclass(`object`: Class<*>?): Class<*>? {
        var object2 = `object`
        while (object2 != null) {
            if (object2.genericSuperclass is ParameterizedType) {
                return object2
            }
            object2 = object2.superclass
        }
        return null
    }

    private fun <T> extractTypeArgument(type: ParameterizedType, i: Int): Class<T> {
        var type2 = type.actualTypeArguments[i]
        // A nested generic such as List<Device> yields its raw class, List.
        if (type2 is ParameterizedType) {
            type2 = type2.rawType
        }
        return type2 as Class<T>
    }

}
