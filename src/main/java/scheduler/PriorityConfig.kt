package scheduler

import apk.util.ApkHelper
import com.google.android.datatransport.Priority

/**
 * A scheduler config: the clock whose now() it reads, and a ConfigValue for each priority.
 */
class PriorityConfig(
    @JvmField val clock: ApkHelper,
    @JvmField val values: Map<Priority, ConfigValue>
)
