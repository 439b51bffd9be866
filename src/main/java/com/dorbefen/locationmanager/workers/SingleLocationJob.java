/*
 * A WorkManager worker that gets one location fix and publishes it on the event bus under
 * "singleLocation". startWork stores the future's completer and calls requestLocation, which asks
 * the fused provider for a current fix. A null fix, a failure or a SecurityException falls through
 * to requestLastLocation, which emits a cached fix only if it is young enough, and null otherwise.
 * Every branch in both methods ends in emitResult, which posts the event and calls finish.
 * onStopped cancels the pending request and also calls finish, and the completed flag lets only
 * the first finish set the work result.
 */
package com.dorbefen.locationmanager.workers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.common.util.concurrent.ListenableFuture;

import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.notification.ForegroundNotification;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLocationJob extends ListenableWorker {

  public static final String KEY_ACTION = "action";
  public static final String KEY_PRIORITY = "priority";
  public static final String KEY_GRANULARITY = "granularity";
  public static final String KEY_MAX_UPDATE_AGE_MS = "maxUpdateAgeMs";
  public static final String KEY_DURATION_MS = "durationMs";
  public static final String KEY_FALLBACK_MAX_AGE_MS = "fallbackMaxAgeMs";

  public static final int DEFAULT_PRIORITY = 100;
  public static final int DEFAULT_GRANULARITY = 2;
  public static final long DEFAULT_MAX_UPDATE_AGE_MS = 0L;
  public static final long DEFAULT_DURATION_MS = 30_000L;
  public static final long DEFAULT_FALLBACK_MAX_AGE_MS = 60_000L;

  /**
   * Raw completer for the future returned by startWork; it is null until startWork runs. If finish
   * runs while it is still null, completed still flips to true, so no later call can set the
   * result.
   */
  public CallbackToFutureAdapter.Completer callback;
  public final AtomicBoolean completed = new AtomicBoolean(false);

  public SingleLocationJob(@NonNull Context appContext, @NonNull WorkerParameters params) {
    super(appContext, params);
  }

  @SuppressLint("MissingPermission")
  public final void requestLocation() {
    Data input = getInputData();
    // Defaults to 0 when absent, though enqueue always writes this key.
    final int action = input.getInt(KEY_ACTION, 0);
    final long fallbackMaxAgeMs = input.getLong(KEY_FALLBACK_MAX_AGE_MS, DEFAULT_FALLBACK_MAX_AGE_MS);

    // Each value falls back to its default when the key is absent; with empty input the request
    // uses priority 100, granularity 2, max update age 0 and a 30000 ms duration.
    CurrentLocationRequest locationRequest = new CurrentLocationRequest.Builder()
      .setPriority(input.getInt(KEY_PRIORITY, DEFAULT_PRIORITY))
      .setGranularity(input.getInt(KEY_GRANULARITY, DEFAULT_GRANULARITY))
      .setMaxUpdateAgeMillis(input.getLong(KEY_MAX_UPDATE_AGE_MS, DEFAULT_MAX_UPDATE_AGE_MS))
      .setDurationMillis(input.getLong(KEY_DURATION_MS, DEFAULT_DURATION_MS))
      .build();

    FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getApplicationContext());
    try {
      // The token source is a field initialized at construction, so it exists here even though it
      // is declared further down; onStopped cancels through it.
      client.getCurrentLocation(locationRequest, cancellationTokenSource.getToken())
        .addOnSuccessListener(location -> {
          if (location != null) {
            emitResult(action, location, input);
          } else {
            requestLastLocation(client, action, fallbackMaxAgeMs, input);
          }
        })
        .addOnFailureListener(e -> {
          TSLog.logger.warn(TSLog.warn("SingleLocationJob: getCurrentLocation failure: " + e.getMessage()));
          requestLastLocation(client, action, fallbackMaxAgeMs, input);
        });
    } catch (SecurityException e) {
      TSLog.logger.error(TSLog.error("SingleLocationJob SecurityException: " + e.getMessage()));
      requestLastLocation(client, action, fallbackMaxAgeMs, input);
    }
  }

  /**
   * Fallback path: emit a stale `getLastLocation()` fix if one exists and is not older than
   * [fallbackMaxAgeMs]. Always emits exactly one event for the originating action:
   *  - a cached fix that is in-policy (age &lt;= fallbackMaxAgeMs), or
   *  - a null-location event (no cache, policy exceeded, SecurityException, or OS failure).
   * Setting fallbackMaxAgeMs=0 disables the fallback entirely and always delivers null.
   */
  @SuppressLint("MissingPermission")
  public final void requestLastLocation(FusedLocationProviderClient client, int action, long fallbackMaxAgeMs, Data input) {
    // Negative values are treated the same as zero.
    if (fallbackMaxAgeMs <= 0) {
      TSLog.logger.warn(TSLog.warn("SingleLocationJob: fallback disabled; emitting null location"));
      emitResult(action, null, input);
      return;
    }

    try {
      client.getLastLocation()
        .addOnSuccessListener(location -> {
          if (location == null) {
            TSLog.logger.warn(TSLog.warn("SingleLocationJob: getLastLocation null"));
            emitResult(action, null, input);
            return;
          }

          // For example, a fix 45000 ms old under the default 60000 ms limit is emitted, while one
          // 90000 ms old logs "age=90s > 60s" and emits null. The log divides by 1000 with integer
          // division, so seconds are truncated.
          long ageMs = System.currentTimeMillis() - location.getTime();
          if (ageMs > fallbackMaxAgeMs) {
            TSLog.logger.warn(TSLog.warn("SingleLocationJob: getLastLocation stale (age=" + (ageMs / 1000L) + "s > " + (fallbackMaxAgeMs / 1000L) + "s)"));
            emitResult(action, null, input);
            return;
          }

          emitResult(action, location, input);
        })
        .addOnFailureListener(e -> {
          TSLog.logger.error(TSLog.error("SingleLocationJob: getLastLocation failure: " + e.getMessage()));
          emitResult(action, null, input);
        });
    } catch (SecurityException e) {
      TSLog.logger.error(TSLog.error("SingleLocationJob: getLastLocation SecurityException: " + e.getMessage()));
      emitResult(action, null, input);
    }
  }

  public final void emitResult(int action, Location location, Data input) {
    TSEventBus.get().emit("singleLocation",
      new SingleLocationResult(action, location, input));
    // The work reports success even when the location is null; the event is posted before the
    // future completes.
    finish(Result.success());
  }

  public final CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();

  @NonNull
  @Override
  public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
    Notification notification = ForegroundNotification.create(getApplicationContext());
    return CallbackToFutureAdapter.getFuture(completer -> {
      // The notification WorkManager uses when it runs this expedited work in the foreground.
      completer.set(new ForegroundInfo(9942585, notification));
      return "SingleLocationJob.getForegroundInfoAsync";
    });
  }

  @Override
  public void onStopped() {
    super.onStopped();
    cancellationTokenSource.cancel();
    // Has no effect on the result if emitResult already finished the work.
    finish(Result.failure());
  }

  @NonNull
  @Override
  public ListenableFuture<Result> startWork() {
    return CallbackToFutureAdapter.getFuture(completer -> {
      this.callback = completer;
      Data input = getInputData();
      int action = input.getInt(KEY_ACTION, 0);
      // Runs after callback is assigned, so an emitResult that fires synchronously can still
      // complete the future.
      requestLocation();

      return "[SingleLocationJob action=" + action + " workId=" + getId() + "]";
    });
  }

  public final void finish(Result result) {
    // compareAndSet makes this idempotent across the success path and onStopped, whichever arrives
    // first.
    if (completed.compareAndSet(false, true) && callback != null) {
      try {
        // Any exception from setting the result is swallowed, so finish never throws.
        callback.set(result);
      } catch (Throwable ignore) {
      }
    }
  }

  public static void enqueue(Context context, int action, Data input) {
    Data.Builder data = new Data.Builder()
      .putInt(KEY_ACTION, action);

    // putAll runs after putInt, so an "action" key in input overrides the action argument.
    if (input != null) { data.putAll(input); }

    // When the expedited quota is exhausted the request runs as ordinary work instead of failing.
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SingleLocationJob.class)
      .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
      .setInputData(data.build())
      .build();

    // The unique name is per action, so enqueueing the same action again replaces the pending
    // request, while different actions run independently.
    WorkManager.getInstance(context).enqueueUniqueWork(
      "single-location:" + action,
      ExistingWorkPolicy.REPLACE,
      request
    );
  }
}
