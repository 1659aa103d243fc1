package com.obvetia.aims.core.obvetia.service.impl;

import com.obvetia.aims.core.service.impl.ContentServiceImpl;
import com.obvetia.aims.core.obvetia.entity.NfcContent;
import com.obvetia.aims.core.obvetia.service.NfcContentService;

import org.springframework.stereotype.Service;

/**
 * NFC content
 */

@Service("nfcContentService")
public class NfcContentServiceImpl extends ContentServiceImpl<NfcContent> implements NfcContentService {
}
