/*
 * Lets a Kotlin function act as a LiveData Observer that forwards each value. Equality follows the
 * wrapped function, so two adapters around the same lambda count as one observer when LiveData
 * adds or removes it.
 */
package cn.lanrivio.sdk.lifecycle

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class LiveDataObserverAdapter<T>(
    private val function: Function1<T?, Unit>
) : Observer<T?>, FunctionAdapter {
    override fun onChanged(t: T?) {
        function(t)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Matches only objects that are both an Observer and a FunctionAdapter; hashCode uses the same
     * delegate, so equal adapters always hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter &&
            functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
