/*
 * Binds the request handling inherited from ContentController to ScheduleContent entities and
 * ScheduleContentModel representations under /ScheduleContents; it declares no members of its own.
 */
package com.obvetia.aims.core.obvetia.web.controller;

import com.obvetia.aims.core.obvetia.entity.ScheduleContent;
import com.obvetia.aims.core.obvetia.web.model.ScheduleContentModel;
import com.obvetia.aims.core.web.controller.ContentController;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ScheduleContents")
@Transactional
public class ScheduleContentController extends ContentController<ScheduleContent, ScheduleContentModel> {
}
