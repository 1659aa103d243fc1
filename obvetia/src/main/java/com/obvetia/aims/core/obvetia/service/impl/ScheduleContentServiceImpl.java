/*
 * Schedule content service built on the generic content service, adding one lookup that reads a
 * schedule's count projection through the schedule repository inside a transaction.
 */
package com.obvetia.aims.core.obvetia.service.impl;

import com.obvetia.aims.core.service.impl.ContentServiceImpl;
import com.obvetia.aims.core.obvetia.entity.ScheduleContent;
import com.obvetia.aims.core.obvetia.service.ScheduleContentService;
import com.obvetia.aims.core.obvetia.service.repository.ScheduleContentRepository;
import com.obvetia.aims.core.obvetia.service.repository.projection.ScheduleCount;

import jakarta.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Schedule content
 */

@Service("scheduleContentService")
@Transactional
public class ScheduleContentServiceImpl extends ContentServiceImpl<ScheduleContent> implements ScheduleContentService {

    /**
     * Injected by bean name, so a repository registered under a different name makes startup fail.
     */
    @Resource(name = "scheduleContentRepository")
    private ScheduleContentRepository repository;

    @Override
    public ScheduleCount getScheduleCountById(long id) {
        // Passes the repository's result straight back, including null when nothing matches.
        return repository.findScheduleCountById(id);
    }
}
