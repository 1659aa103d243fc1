package com.obvetia.aims.core.obvetia.service;

import com.obvetia.aims.core.service.ContentService;
import com.obvetia.aims.core.obvetia.entity.NfcContent;

/**
 * NFC Content Service
 */
public interface NfcContentService extends ContentService<NfcContent> {

}
