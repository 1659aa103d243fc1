/*
 * Builds the web model for image content by extending the base content mapping with the
 * compression type and the display dimensions.
 */
package com.obvetia.aims.core.obvetia.web.model.assembler;

import com.obvetia.aims.core.obvetia.entity.ImageContent;
import com.obvetia.aims.core.obvetia.web.controller.ImageContentController;
import com.obvetia.aims.core.obvetia.web.model.ImageContentModel;
import com.obvetia.aims.core.web.model.assembler.ContentModelAssembler;

public final class ImageContentModelAssembler extends ContentModelAssembler<ImageContent, ImageContentModel> {

    public ImageContentModelAssembler() {
        super(ImageContentController.class, ImageContentModel.class);
    }

    @Override
    public ImageContentModel toModel(ImageContent content) {
        ImageContentModel model = super.toModel(content);
        model.setCompressionType(content.getCompressionType());
        // Width and height describe the end device type's display, not the image. The content
        // therefore needs an end device with a set type, or these calls fail.
        model.setWidth(content.getEndDevice().getType().getDisplayWidth());
        model.setHeight(content.getEndDevice().getType().getDisplayHeight());

        return model;
    }
}
