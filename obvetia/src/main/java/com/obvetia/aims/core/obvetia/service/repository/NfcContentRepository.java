package com.obvetia.aims.core.obvetia.service.repository;

import com.obvetia.aims.core.service.repository.ContentRepository;
import com.obvetia.aims.core.obvetia.entity.NfcContent;

import org.springframework.data.rest.core.annotation.RepositoryRestResource;

/**
 * NFC content
 */

@RepositoryRestResource(exported = false)
public interface NfcContentRepository extends ContentRepository<NfcContent> {
}
