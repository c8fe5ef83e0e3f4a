/*
 * Gives Moshi the payload type of a reply from typeOf<T>().javaType: a primitive (typeOf<Boolean>()
 * gives boolean) becomes its boxed class, which Moshi needs as a type argument, and each "? extends X"
 * wildcard (how Kotlin's List<X> can reach Java) becomes X, also inside type arguments.
 */
package cn.lanrivio.sdk.network

import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

class ResponseTypeResolver {

    fun resolve(type: Type): Type = when {
        type is Class<*> && type.isPrimitive -> type.kotlin.javaObjectType
        type is WildcardType && type.lowerBounds.isEmpty() -> resolve(type.upperBounds[0])
        type is ParameterizedType -> Types.newParameterizedTypeWithOwner(
            type.ownerType, type.rawType, *type.actualTypeArguments.map { resolve(it) }.toTypedArray()
        )
        else -> type
    }
}
