package com.obvetia.aims.core.obvetia.service.impl;

import com.obvetia.aims.core.service.impl.ContentServiceImpl;
import com.obvetia.aims.core.obvetia.entity.SegmentContent;
import com.obvetia.aims.core.obvetia.service.SegmentContentService;

import org.springframework.stereotype.Service;

/**
 * Segment content
 */

@Service("segmentContentService")
public class SegmentContentServiceImpl extends ContentServiceImpl<SegmentContent> implements SegmentContentService {
}
