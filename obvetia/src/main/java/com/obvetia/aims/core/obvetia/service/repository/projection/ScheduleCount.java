/*
 * Projection carrying the single count for one schedule.
 */
package com.obvetia.aims.core.obvetia.service.repository.projection;

public interface ScheduleCount {
    int getCount();
}
