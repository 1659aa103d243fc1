/*
 * Binds the request handling inherited from ContentController to ImageContent entities and
 * ImageContentModel representations under /ImageContents; it declares no members of its own.
 */
package com.obvetia.aims.core.obvetia.web.controller;

import com.obvetia.aims.core.obvetia.entity.ImageContent;
import com.obvetia.aims.core.obvetia.web.model.ImageContentModel;
import com.obvetia.aims.core.web.controller.ContentController;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ImageContents")
@Transactional
public class ImageContentController extends ContentController<ImageContent, ImageContentModel> {
}
