/*
 * Immutable payload: the constructor sets each field once, and bus receivers read the fields
 * directly.
 */
package com.dorbefen.locationmanager.event;

import android.location.Location;

import androidx.work.Data;

/**
 * Emitted on TSEventBus as "singleLocation" once per SingleLocationJob run; location is null when
 * no fix could be had.
 */
public class SingleLocationResult {

  public final int action;
  public final Location location;
  /**
   * The Data the job was enqueued with, which receivers read back to tell runs of one action
   * apart.
   */
  public final Data input;

  public SingleLocationResult(int action, Location location, Data input) {
    this.action = action;
    this.location = location;
    this.input = input;
  }
}
