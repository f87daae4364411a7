package executor

import android.os.Handler

/**
 * Runs its tasks on handler; a task still waiting there can be taken back through it.
 */
class HandlerExecutor(@JvmField val handler: Handler)
