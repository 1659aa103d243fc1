package com.obvetia.aims.core.obvetia.service;

import com.obvetia.aims.core.service.ContentService;
import com.obvetia.aims.core.obvetia.entity.ImageContent;

/**
 * Image Content Service
 */
public interface ImageContentService extends ContentService<ImageContent> {

}
