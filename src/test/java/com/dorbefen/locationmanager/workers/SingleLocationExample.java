/*
 * Drives SingleLocationJob end to end under Robolectric. WorkManager is set to run synchronously,
 * fine location is granted, and a receiver that prints each result is registered. Two actions are
 * enqueued, one simulated GPS fix is fed in, and each unique work's final state is printed.
 */
package com.dorbefen.locationmanager.workers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dorbefen.locationmanager.event.SingleLocationResult;
import com.dorbefen.locationmanager.util.TSEventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part, run with {@code mvn -B test -Dtest=SingleLocationExample}: asks for one location
 * for two actions and prints what arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleLocationExample {

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // SynchronousExecutor runs the work on the calling thread, so the jobs start inside enqueue
    // rather than on a background thread.
    WorkManagerTestInitHelper.initializeTestWorkManager(app,
      new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Registered before anything is enqueued so no emit is missed; TSEventBus is a singleton, so
    // the receiver stays registered afterwards.
    TSEventBus.get().register("singleLocation", event -> {
      SingleLocationResult result = (SingleLocationResult) event;
      System.out.println("singleLocation action=" + result.action + " lat=" + result.location.getLatitude()
        + " lon=" + result.location.getLongitude() + " accuracy=" + result.location.getAccuracy()
        + " input=" + result.input);
    });

    // Different action numbers give different unique work names ("single-location:1" and ":2"), so
    // the second enqueue leaves the first job running.
    SingleLocationJob.enqueue(app, 1, new Data.Builder().putString("reason", "check-in").build());
    SingleLocationJob.enqueue(app, 2, new Data.Builder().putString("reason", "arrival").build());
    // Idling lets both jobs reach their wait for a fix before any fix exists.
    shadowOf(Looper.getMainLooper()).idle();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(52.52);
    fix.setLongitude(13.405);
    fix.setAccuracy(8f);
    fix.setTime(System.currentTimeMillis());
    // The elapsed-realtime stamp is what the fused stub's age check reads, so it is set to now,
    // giving an age near 0.
    fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
    // The fix is delivered to each job still listening on the location manager, which is how one
    // fix can end both waits.
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    shadowOf(Looper.getMainLooper()).idle();

    for (int action = 1; action <= 2; action++) {
      // getWorkInfosForUniqueWork returns a future; get() blocks until it is done, and get(0)
      // takes the first WorkInfo listed.
      System.out.println("single-location:" + action + " " + WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork("single-location:" + action).get().get(0).getState());
    }
  }
}
