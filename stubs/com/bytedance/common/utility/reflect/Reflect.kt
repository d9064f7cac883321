// Stand-in for the host's reflection helper: calls a public method of an object.
package com.bytedance.common.utility.reflect

class Reflect private constructor(private val target: Any) {
    fun call(name: String, parameterTypes: Array<Class<*>>, vararg args: Any?): Any? {
        return target.javaClass.getMethod(name, *parameterTypes).invoke(target, *args)
    }

    companion object {
        fun on(target: Any): Reflect {
            return Reflect(target)
        }
    }
}
