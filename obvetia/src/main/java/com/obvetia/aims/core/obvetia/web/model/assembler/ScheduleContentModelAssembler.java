/*
 * Builds the web model for schedule content by adding the count to the fields and links set by the
 * base content assembler.
 */
package com.obvetia.aims.core.obvetia.web.model.assembler;

import com.obvetia.aims.core.obvetia.entity.ScheduleContent;
import com.obvetia.aims.core.obvetia.web.controller.ScheduleContentController;
import com.obvetia.aims.core.obvetia.web.model.ScheduleContentModel;
import com.obvetia.aims.core.web.model.assembler.ContentModelAssembler;

public final class ScheduleContentModelAssembler extends ContentModelAssembler<ScheduleContent, ScheduleContentModel> {

    public ScheduleContentModelAssembler() {
        super(ScheduleContentController.class, ScheduleContentModel.class);
    }

    @Override
    public ScheduleContentModel toModel(ScheduleContent scheduleContent) {
        ScheduleContentModel model = super.toModel(scheduleContent);
        // The count is the only schedule-specific value copied; everything else comes from the
        // base mapping.
        model.setCount(scheduleContent.getCount());

        return model;
    }
}
