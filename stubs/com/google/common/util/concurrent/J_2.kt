// Stand-in for a Guava task posted to a handler, under the renamed name the code uses: it runs
// the task it is given.
package com.google.common.util.concurrent

class J_2(task: Runnable) : Runnable by task
