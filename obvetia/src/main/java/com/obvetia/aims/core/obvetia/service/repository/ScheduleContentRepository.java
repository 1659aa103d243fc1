/*
 * Data access for schedule content, adding a finder that returns only the count projection.
 */
package com.obvetia.aims.core.obvetia.service.repository;

import com.obvetia.aims.core.service.repository.ContentRepository;
import com.obvetia.aims.core.obvetia.entity.ScheduleContent;
import com.obvetia.aims.core.obvetia.service.repository.projection.ScheduleCount;

import org.springframework.data.rest.core.annotation.RepositoryRestResource;

/**
 * Schedule content
 */

@RepositoryRestResource(exported = false)
public interface ScheduleContentRepository extends ContentRepository<ScheduleContent> {
    /**
     * Returns null when no schedule has the id.
     */
    ScheduleCount findScheduleCountById(long id);
}
