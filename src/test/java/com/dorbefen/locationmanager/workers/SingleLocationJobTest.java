/*
 * Robolectric tests of SingleLocationJob, observed through the bus. A current fix is emitted and
 * the work succeeds. With no new fix, the last fix is used only while it is young enough and
 * permission is granted. Enqueuing the same action again replaces the running work, and the
 * foreground info carries a notification whose channel exists. setUp makes WorkManager
 * synchronous, grants fine location and collects every singleLocation event into events.
 */
package com.dorbefen.locationmanager.workers;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SingleLocationJobTest {

  /**
   * Filled by the receiver registered in setUp, in the order the events are emitted.
   */
  private final List<SingleLocationResult> events = new ArrayList<>();
  private Application context;
  private LocationManager locationManager;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    WorkManagerTestInitHelper.initializeTestWorkManager(context,
      new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION);
    locationManager = context.getSystemService(LocationManager.class);
    TSEventBus.get().register("singleLocation", event -> events.add((SingleLocationResult) event));
  }

  /** A GPS fix taken ageMs ago. */
  static Location fix(long ageMs, double latitude) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(latitude);
    location.setLongitude(13.4);
    location.setAccuracy(5f);
    // Both clocks are moved back by ageMs. The wall-clock time is kept consistent, and the
    // elapsed-realtime stamp is what the stub compares with a max age; ageMs 20000 gives a fix 20
    // s old.
    location.setTime(System.currentTimeMillis() - ageMs);
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L);
    return location;
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Each action's work is unique under "single-location:<action>", so repeated enqueues of one
   * action share this name.
   */
  private WorkInfo work(int action) throws Exception {
    return WorkManager.getInstance(context).getWorkInfosForUniqueWork("single-location:" + action).get().get(0);
  }

  @Test
  public void enqueueEmitsTheCurrentFixAndSucceeds() throws Exception {
    Data input = new Data.Builder().putString("reason", "check-in").build();
    SingleLocationJob.enqueue(context, 1, input);
    idle();
    // After idling, the job is waiting for a fix, so nothing has been emitted yet.
    assertEquals(0, events.size());

    // A fix of age 0 arrives while the job listens and is emitted together with the job's action
    // and input.
    shadowOf(locationManager).simulateLocation(fix(0, 52.5));
    idle();
    assertEquals(1, events.size());
    SingleLocationResult result = events.get(0);
    assertEquals(1, result.action);
    assertEquals(52.5, result.location.getLatitude(), 0);
    assertEquals("check-in", result.input.getString("reason"));
    assertEquals(WorkInfo.State.SUCCEEDED, work(1).getState());
  }

  /** Runs the job with a last fix of the given age and no new fix within its 1 s duration. */
  private SingleLocationResult fallback(long lastFixAgeMs, long fallbackMaxAgeMs) {
    // No job is listening yet, so this simulated fix only becomes the last known GPS fix, the
    // fallback candidate for the run below.
    shadowOf(locationManager).simulateLocation(fix(lastFixAgeMs, 48.1));
    // Clears events left by an earlier call so only this run's event is counted.
    events.clear();
    SingleLocationJob.enqueue(context, 2, new Data.Builder()
      .putLong(SingleLocationJob.KEY_DURATION_MS, 1000L)
      .putLong(SingleLocationJob.KEY_FALLBACK_MAX_AGE_MS, fallbackMaxAgeMs)
      .build());
    // The first idle starts the job's wait. idleFor then moves the main looper clock past the 1 s
    // duration, so the stub's posted timeout fires with null.
    idle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(1, events.size());
    return events.get(0);
  }

  @Test
  public void withoutCurrentFixTheLastFixIsEmittedOnlyWhileYoungEnough() {
    // A 20 s old fix within a 60 s limit is emitted; 120 s is past the limit, and a limit of 0
    // rejects even a 20 s old fix.
    assertEquals(48.1, fallback(20_000L, 60_000L).location.getLatitude(), 0);
    assertNull(fallback(120_000L, 60_000L).location);
    assertNull(fallback(20_000L, 0L).location);

    // With fine location denied, the job still emits exactly once, with a null location.
    shadowOf(context).denyPermissions(ACCESS_FINE_LOCATION);
    assertNull(fallback(20_000L, 60_000L).location);
  }

  @Test
  public void enqueuingTheSameActionAgainStopsTheFirstJob() throws Exception {
    SingleLocationJob.enqueue(context, 3, new Data.Builder().putString("run", "first").build());
    idle();
    WorkInfo first = work(3);
    // The synchronous executor has started the first job, which stays RUNNING while it waits for a
    // fix.
    assertEquals(WorkInfo.State.RUNNING, first.getState());
    SingleLocationJob.enqueue(context, 3, new Data.Builder().putString("run", "second").build());
    idle();
    // A new id shows the second enqueue made new work rather than keeping the first.
    assertNotEquals(first.getId(), work(3).getId());

    shadowOf(locationManager).simulateLocation(fix(0, 40.4));
    idle();
    // One fix gives one event carrying the second run's input, so the replaced first job emits
    // nothing.
    assertEquals(1, events.size());
    assertEquals("second", events.get(0).input.getString("run"));
    assertEquals(WorkInfo.State.SUCCEEDED, work(3).getState());
  }

  @Test
  public void foregroundInfoCarriesTheNotification() throws Exception {
    // TestListenableWorkerBuilder builds the worker without enqueueing it, so only
    // getForegroundInfoAsync runs.
    ForegroundInfo info = TestListenableWorkerBuilder.from(context, SingleLocationJob.class).build()
      .getForegroundInfoAsync().get();
    assertEquals(9942585, info.getNotificationId());
    Notification notification = info.getNotification();
    assertNotNull(notification.getSmallIcon());
    // The channel must already exist when the info is built; ForegroundNotification.create
    // registers it before building.
    assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
  }
}
