package co.dalnorex.terra

import android.annotation.SuppressLint
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import co.dalnorex.terra.healthconnect.ScheduleMimic
import co.dalnorex.terra.models.Users
import java.util.Locale
import java.util.stream.Collectors

/**
 * Callback for creating a mimic scheduler
 *
 * @property schedulerOn Boolean value to check if scheduler is on
 * @property constraints Constraints - Background constraints like battery level
 * @property user Users - User details
 * @property terraManager TerraManager - Terra Manager instance
 * @property workManager WorkManager used to enqueue the work
 */
internal class MimicSchedulerCallback(
    private val schedulerOn: Boolean,
    private val constraints: Constraints,
    private val user: Users,
    private val terraManager: TerraManager,
    private val workManager: WorkManager,
) : (Boolean, TerraError?) -> Unit {

    /**
     * Invoke method from the SAM
     */
    @SuppressLint("EnqueueWork")
    override fun invoke(success: Boolean, error: TerraError?) {
        // Nothing is scheduled unless the scheduler is on and the preceding step succeeded. The
        // error argument is never read.
        if (schedulerOn) {
            if (success) {
                // Permissions are passed as comma-joined enum names, e.g. "ACTIVITY,SLEEP". When
                // expedited quota runs out, the job runs as ordinary work instead of failing.
                val workRequest =
                    OneTimeWorkRequestBuilder<ScheduleMimic>()
                        .setConstraints(constraints)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .setInputData(
                            workDataOf(
                                "resource" to user.resource,
                                "permissions" to terraManager.permissions.stream()
                                    .map { it.name }
                                    .collect(Collectors.joining(",")),
                            ),
                        ).build()

                // The unique name comes from the lowercased resource, using Locale.ROOT so the
                // device locale cannot change the name. APPEND_OR_REPLACE queues this request after
                // any pending work of the same name, or starts a new chain when that work failed or
                // was cancelled.
                workManager.beginUniqueWork(
                    "co.dalnorex.${user.resource.lowercase(Locale.ROOT)}.scheduler.mimic",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    workRequest,
                ).enqueue()
            }
        }
    }
}
