package com.obvetia.aims.core.obvetia.service.repository;

import com.obvetia.aims.core.service.repository.ContentRepository;
import com.obvetia.aims.core.obvetia.entity.SegmentContent;

import org.springframework.data.rest.core.annotation.RepositoryRestResource;

/**
 * Segment content
 */

@RepositoryRestResource(exported = false)
public interface SegmentContentRepository extends ContentRepository<SegmentContent> {
}
