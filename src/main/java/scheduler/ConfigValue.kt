package scheduler

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig

/**
 * The scheduling of one priority: delta and maxAllowedDelay in milliseconds, and the conditions
 * a job must wait for.
 */
class ConfigValue(
    @JvmField val delta: Long,
    @JvmField val maxAllowedDelay: Long,
    @JvmField val flags: Set<SchedulerConfig.Flag>
)
