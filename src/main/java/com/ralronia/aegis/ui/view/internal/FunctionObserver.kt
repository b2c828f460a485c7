/*
 * Wraps a lambda as a LiveData Observer whose identity follows the wrapped function, so that two
 * wrappers around the same function compare and hash alike.
 */
package com.ralronia.aegis.ui.view.internal

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver : Observer<Any?>, FunctionAdapter {
    private val function: (Any?) -> Unit

    constructor(function: (Any?) -> Unit) {
        this.function = function
    }

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    /**
     * Equal to any observer that also implements FunctionAdapter with an equal delegate; hashCode
     * uses the same function, so equal wrappers share a hash.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }

}
