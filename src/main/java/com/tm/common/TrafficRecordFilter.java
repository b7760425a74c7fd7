package com.tm.common;

import com.tm.facetime.AppEvent;

import java.util.ArrayList;
import java.util.List;

public class TrafficRecordFilter {

  /**
   * @param appEventList List of AppEvent objects
   * @param eventTypes The event types to be filtered by
   * @return List of AppEvent objects whose type is one of the given types
   */
  public static List<AppEvent> filterByCategory(final List<AppEvent> appEventList,
                                                final List<AppEvent.EventType> eventTypes) {
    final List<AppEvent> filteredList = new ArrayList<>();
    if (appEventList == null) {
      return filteredList;
    }
    for (final AppEvent appEvent : appEventList) {
      final AppEvent.EventType type = appEvent.getType();
      if (eventTypes.contains(type)) {
        filteredList.add(appEvent);
      }
    }
    return filteredList;
  }


}
