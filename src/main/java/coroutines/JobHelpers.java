/*
 * Static forwarders to JobFunctions: getJob fetches the Job behind a Deferred, and cancelCoroutine
 * cancels the coroutine in an ExecutionContext with a given CancellationException.
 */
package coroutines;

import java.util.concurrent.CancellationException;

import suspension.ExecutionContext;

public final class JobHelpers {

	//region Coroutines Module

	public static final Job getJob(Deferred deferred) {
		return JobFunctions.getJob(deferred);
	}

	public static Job getJob$default(Deferred deferred, int mask, Object marker) {
		return JobFunctions.getJob$default(deferred, mask, marker);
	}

	public static final void cancelCoroutine(ExecutionContext context, CancellationException cancellationException) {
		JobFunctions.cancelCoroutine(context, cancellationException);
	}

	public static void cancelCoroutine$default(ExecutionContext context, CancellationException cancellationException, int mask, Object marker) {
		JobFunctions.cancelCoroutine$default(context, cancellationException, mask, marker);
	}

	//endregion
}
