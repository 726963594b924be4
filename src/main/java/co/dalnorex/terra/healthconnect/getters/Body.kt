package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import com.google.gson.Gson
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Coroutine scope for reading body data; every getBody call launches on the shared job and the
 * IO dispatcher below.
 */
class Body(
    internal val healthConnectClient: HealthConnectClient,
    internal val devId:String,
    internal val healthConnect: HealthConnect
): CoroutineScope {

    /**
     * Parent job for all launches, so cancelling it stops every pending read at once.
     */
    private val job: CompletableJob = Job()
    internal val gson = Gson()

    // The IO dispatcher's threads, shared with every other getter
    private val dispatcher = Dispatchers.IO

    /**
     * Built from the same job and dispatcher on each read, so every launch shares one parent.
     */
    override val coroutineContext: CoroutineContext
        get() = job + dispatcher

    /**
     * Returns the launched Job at once, before reading finishes; results arrive through callback.
     * Note the block takes toWebhook before triggeredByScheduler.
     */
    fun getBody(
        packageName:String,
        startDate: Long,
        endDate: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (Boolean, String, TerraError?) -> Unit
    ) = launch {
        fetchBody(
            packageName,
            startDate,
            endDate,
            toWebhook,
            triggeredByScheduler,
            callback
        )
    }
}
