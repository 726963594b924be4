/*
 * Turns a successful setup result into periodic background jobs for the samsung workflow, one per
 * granted data permission. Each of the four blocks checks one permission in
 * terraManager.permissions. It then builds a PeriodicWorkRequest for that type's scheduler worker,
 * using that type's timer as the interval in milliseconds, and enqueues it under a fixed unique
 * name. Every job receives the full permission list as one comma-joined string of enum names. The
 * latch is counted down once on every path through invoke, so a thread waiting on it is released
 * whether or not any work was scheduled.
 */
package co.dalnorex.terra

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import co.dalnorex.terra.enums.Permissions
import co.dalnorex.terra.samsung.schedulers.ActivityScheduler
import co.dalnorex.terra.samsung.schedulers.BodyScheduler
import co.dalnorex.terra.samsung.schedulers.DailyScheduler
import co.dalnorex.terra.samsung.schedulers.SleepScheduler
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.stream.Collectors

/**
 * Periodic scheduler callback for the samsung workflow
 *
 * @property workManager WorkManager used to enqueue the periodic work
 */
internal class PeriodicSchedulerCallback(
    private val schedulerOn: Boolean,
    private val terraManager: TerraManager,
    private val constraints: Constraints,
    private val workManager: WorkManager,
    private val countDownLatch: CountDownLatch,
) : (Boolean, TerraError?) -> Unit {

    /**
     * Invoke method from the SAM for creating a scheduler
     */
    override fun invoke(success: Boolean, error: TerraError?) {
        // With the scheduler off, nothing is enqueued, but the latch at the end is still counted
        // down.
        if (schedulerOn) {
            // A failed result skips every job; the error argument is never read.
            if (success) {
                // Each permission is checked on its own, so any subset of the four jobs may be
                // created; for example, ACTIVITY and SLEEP alone yield two jobs.
                if (terraManager.permissions.contains(Permissions.ACTIVITY)) {
                    // The interval is activityTimer read as milliseconds; WorkManager raises any
                    // interval below its 15-minute minimum to that minimum.
                    val workRequest =
                        PeriodicWorkRequest.Builder(
                            ActivityScheduler::class.java,
                            Duration.ofMillis(terraManager.activityTimer),
                        )
                            .setConstraints(constraints)
                            .setInputData(
                                workDataOf(
                                    "permissions" to terraManager.permissions.stream()
                                        .map { it.name }
                                        .collect(Collectors.joining(",")),
                                ),
                            )
                            .build()
                    // REPLACE cancels any existing job with this name before enqueueing, so
                    // repeated calls leave one activity job with the latest interval and
                    // permissions.
                    workManager.enqueueUniquePeriodicWork(
                        "co.dalnorex.samsung.sdk.activity.scheduler",
                        ExistingPeriodicWorkPolicy.REPLACE,
                        workRequest,
                    )
                }
                if (terraManager.permissions.contains(Permissions.DAILY)) {
                    // Same pattern as the activity job, with dailyTimer as the interval.
                    val workRequest =
                        PeriodicWorkRequest.Builder(
                            DailyScheduler::class.java,
                            Duration.ofMillis(terraManager.dailyTimer),
                        )
                            .setConstraints(constraints)
                            .setInputData(
                                workDataOf(
                                    "permissions" to terraManager.permissions.stream()
                                        .map { it.name }
                                        .collect(Collectors.joining(",")),
                                ),
                            )
                            .build()
                    // REPLACE keeps a single job under the daily name.
                    workManager.enqueueUniquePeriodicWork(
                        "co.dalnorex.samsung.sdk.daily.scheduler",
                        ExistingPeriodicWorkPolicy.REPLACE,
                        workRequest,
                    )
                }
                if (terraManager.permissions.contains(Permissions.BODY)) {
                    // Same pattern, with bodyTimer as the interval.
                    val workRequest =
                        PeriodicWorkRequest.Builder(
                            BodyScheduler::class.java,
                            Duration.ofMillis(terraManager.bodyTimer),
                        )
                            .setConstraints(constraints)
                            .setInputData(
                                workDataOf(
                                    "permissions" to terraManager.permissions.stream()
                                        .map { it.name }
                                        .collect(Collectors.joining(",")),
                                ),
                            )
                            .build()
                    // REPLACE keeps a single job under the body name.
                    workManager.enqueueUniquePeriodicWork(
                        "co.dalnorex.samsung.sdk.body.scheduler",
                        ExistingPeriodicWorkPolicy.REPLACE,
                        workRequest,
                    )
                }
                if (terraManager.permissions.contains(Permissions.SLEEP)) {
                    // Same pattern, with sleepTimer as the interval.
                    val workRequest =
                        PeriodicWorkRequest.Builder(
                            SleepScheduler::class.java,
                            Duration.ofMillis(terraManager.sleepTimer),
                        )
                            .setConstraints(constraints)
                            .setInputData(
                                workDataOf(
                                    "permissions" to terraManager.permissions.stream()
                                        .map { it.name }
                                        .collect(Collectors.joining(",")),
                                ),
                            )
                            .build()
                    // REPLACE keeps a single job under the sleep name.
                    workManager.enqueueUniquePeriodicWork(
                        "co.dalnorex.samsung.sdk.sleep.scheduler",
                        ExistingPeriodicWorkPolicy.REPLACE,
                        workRequest,
                    )
                }
            }
        }
        // This sits outside every branch, so a waiter on the latch is released even when
        // scheduling is off or the result failed.
        countDownLatch.countDown()
    }
}
