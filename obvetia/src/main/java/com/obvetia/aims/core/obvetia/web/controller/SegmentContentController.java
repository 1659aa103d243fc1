/*
 * Binds the request handling inherited from ContentController to SegmentContent entities and
 * SegmentContentModel representations under /SegmentContents; it declares no members of its own.
 */
package com.obvetia.aims.core.obvetia.web.controller;

import com.obvetia.aims.core.obvetia.entity.SegmentContent;
import com.obvetia.aims.core.obvetia.web.model.SegmentContentModel;
import com.obvetia.aims.core.web.controller.ContentController;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/SegmentContents")
@Transactional
public class SegmentContentController extends ContentController<SegmentContent, SegmentContentModel> {
}
