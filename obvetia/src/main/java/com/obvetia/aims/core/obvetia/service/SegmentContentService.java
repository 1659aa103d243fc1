package com.obvetia.aims.core.obvetia.service;

import com.obvetia.aims.core.service.ContentService;
import com.obvetia.aims.core.obvetia.entity.SegmentContent;

/**
 * Segment Content Service
 */
public interface SegmentContentService extends ContentService<SegmentContent> {

}
