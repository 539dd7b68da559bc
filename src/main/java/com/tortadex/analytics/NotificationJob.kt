/*
 * Runs one notification poll as an Android job: it restores a stored session, optionally applies
 * owner access, then polls, all within 45 seconds. The work field holds the coroutine so onStopJob
 * can cancel it.
 */
package com.tortadex.analytics

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class NotificationJob : JobService() {
  private var work: Job? = null

  override fun onStartJob(params: JobParameters): Boolean {
    work = CoroutineScope(Dispatchers.IO).launch {
      // Timeouts and unexpected exceptions ask for a reschedule; an expired session does not.
      try {
        withTimeout(45_000L) {
          val store = PrivateStore(this@NotificationJob)
          // With no stored session, the block returns early and the job finishes without a
          // reschedule.
          val session = store.read("session") ?: return@withTimeout
          val api = PlatformClient(session.getString("address"))
          api.restore(session)
          store.read("owner_access")?.let { owner ->
            api.ownerAccess(owner) { store.save("session", it) }
          }
          NotificationDelivery.poll(this@NotificationJob, api)
        }
        jobFinished(params, false)
      } catch (_: TimeoutCancellationException) {
        jobFinished(params, true)
      } catch (e: CancellationException) {
        jobFinished(params, false)
        throw e
      } catch (_: SessionExpired) {
        jobFinished(params, false)
      } catch (_: Exception) {
        jobFinished(params, true)
      } catch (e: Throwable) {
        jobFinished(params, false)
        throw e
      }
    }
    // True means the work goes on after this returns, until jobFinished is called.
    return true
  }

  override fun onStopJob(params: JobParameters): Boolean {
    work?.cancel()
    // True asks the system to reschedule the stopped job.
    return true
  }
}
