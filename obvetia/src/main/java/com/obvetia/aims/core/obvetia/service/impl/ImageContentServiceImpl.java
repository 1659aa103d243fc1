package com.obvetia.aims.core.obvetia.service.impl;

import com.obvetia.aims.core.service.impl.ContentServiceImpl;
import com.obvetia.aims.core.obvetia.entity.ImageContent;
import com.obvetia.aims.core.obvetia.service.ImageContentService;

import org.springframework.stereotype.Service;

/**
 * Image content
 */

@Service("imageContentService")
public class ImageContentServiceImpl extends ContentServiceImpl<ImageContent> implements ImageContentService {
}
