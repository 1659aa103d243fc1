package com.obvetia.aims.core.obvetia.service.repository;

import com.obvetia.aims.core.service.repository.ContentRepository;
import com.obvetia.aims.core.obvetia.entity.ImageContent;

import org.springframework.data.rest.core.annotation.RepositoryRestResource;

/**
 * Image content
 */

@RepositoryRestResource(exported = false)
public interface ImageContentRepository extends ContentRepository<ImageContent> {
}
