/*
 * Specializes the generic content service for schedule content and adds one lookup of a schedule
 * count projection.
 */
package com.obvetia.aims.core.obvetia.service;

import com.obvetia.aims.core.service.ContentService;
import com.obvetia.aims.core.obvetia.entity.ScheduleContent;
import com.obvetia.aims.core.obvetia.service.repository.projection.ScheduleCount;

/**
 * Schedule Content Service
 */
public interface ScheduleContentService extends ContentService<ScheduleContent> {
    /**
     * Takes the schedule content id and returns the count projection for it.
     */
    ScheduleCount getScheduleCountById(long id);
}
