// Stand-in for gson's internal object constructor interface, under the renamed name the code uses.
package com.google.gson.internal

interface k_2 {
    fun a(): Any
}
