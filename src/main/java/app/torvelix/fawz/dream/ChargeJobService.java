package app.torvelix.fawz.dream;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Job entry point that hands charger-related jobs to {@link FallbackLauncher}
 * by job id: unplug, retry, or (any other id) charging.
 */
public class ChargeJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        if (params.getJobId() == FallbackLauncher.UNPLUG_JOB_ID) {
            FallbackLauncher.onUnplugJob(this);
        } else if (params.getJobId() == FallbackLauncher.RETRY_JOB_ID) {
            FallbackLauncher.onRetryJob(this);
        } else {
            FallbackLauncher.onChargingJob(this);
        }
        // False: the work completes inside this call, so the job ends on return without
        // jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False: a stopped job is not rescheduled.
        return false;
    }
}
