/*
 * Builds the web model for segment content by adding the file name to the base content mapping.
 */
package com.obvetia.aims.core.obvetia.web.model.assembler;

import com.obvetia.aims.core.obvetia.entity.SegmentContent;
import com.obvetia.aims.core.obvetia.web.controller.SegmentContentController;
import com.obvetia.aims.core.obvetia.web.model.SegmentContentModel;
import com.obvetia.aims.core.web.model.assembler.ContentModelAssembler;

public final class SegmentContentModelAssembler extends ContentModelAssembler<SegmentContent, SegmentContentModel> {

    public SegmentContentModelAssembler() {
        super(SegmentContentController.class, SegmentContentModel.class);
    }

    @Override
    public SegmentContentModel toModel(SegmentContent entity) {
        SegmentContentModel model = super.toModel(entity);
        // The file name is the only segment-specific value the model receives; nothing else on the
        // entity is exposed here.
        model.setFileName(entity.getFileName());

        return model;
    }
}
