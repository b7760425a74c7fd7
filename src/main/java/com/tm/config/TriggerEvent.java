/*
 * Holds a trigger's type, its ordinal stored at construction and an optional Bundle of extras,
 * left null by the one-argument constructor.
 */
package com.tm.config;

import android.os.Bundle;

public class TriggerEvent {


  EventType type;
  Bundle extras;
  int typeOrdinal;

  public TriggerEvent(EventType type) {
    this.type = type;
    this.typeOrdinal = type.ordinal();
    this.extras = null;
  }

  public TriggerEvent(EventType type, Bundle extras) {
    this.type = type;
    this.typeOrdinal = type.ordinal();
    this.extras = extras;
  }

  public enum EventType {

    TIME_EVENT,

    REDIALING_EVENT
  }

}
