/*
 * Starts AppUpdater's scheduled check when the job runs and reports the job finished, without
 * rescheduling, when the check's callback fires.
 */
package com.tortavan.store;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs the periodic update check that AppUpdater schedules. */
public final class UpdateJobService extends JobService {
  @Override public boolean onStartJob(JobParameters params) {
    AppUpdater.get(this).runScheduled(params.getNetwork(), () -> jobFinished(params, false));
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) {
    return AppUpdater.get(this).stopScheduled();
  }
}
