// Stand-in for Guava's Function, under the renamed name the code uses.
package com.google.common.base

interface o_2 {
    fun apply(obj: Any?): Any
}
