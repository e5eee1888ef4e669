package in.bravaro.visionlibrary;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Job 7001: the periodic notice sync; the job ends when the sync calls done.
 */
public final class LibraryNoticeJob extends JobService {
    @Override public boolean onStartJob(JobParameters params){LibraryAppServices.sync(this,()->jobFinished(params,false));return true;}
    @Override public boolean onStopJob(JobParameters params){return false;}
}
