// Stand-in for gson's object constructor interface, under the renamed name the code uses.
package com.google.gson

interface g {
    fun a(): Any
}
