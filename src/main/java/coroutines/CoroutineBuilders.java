/*
 * Static entry points that forward unchanged to BuilderFunctions: async starts work in a scope and
 * returns a Deferred, and withContext runs a block in another ExecutionContext given the caller's
 * continuation. The $default variants pass their mask and marker through untouched.
 */
package coroutines;

import core.Unit;
import functions.Function2;
import kotlinx.coroutines.CoroutineStart;
import suspension.Continuation;
import suspension.ExecutionContext;

public final class CoroutineBuilders {

	//region Coroutines Module

	public static final Deferred async(CoroutineScope coroutineScope, ExecutionContext context, CoroutineStart start, Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> block) {
		return BuilderFunctions.async(coroutineScope, context, start, block);
	}

	public static Deferred async$default(CoroutineScope coroutineScope, ExecutionContext context, CoroutineStart start, Function2 block, int mask, Object marker) {
		return BuilderFunctions.async$default(coroutineScope, context, start, block, mask, marker);
	}

	public static final <T> Object withContext(ExecutionContext context, Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block, Continuation<? super T> continuation) {
		return BuilderFunctions.withContext(context, block, continuation);
	}

	//endregion
}
