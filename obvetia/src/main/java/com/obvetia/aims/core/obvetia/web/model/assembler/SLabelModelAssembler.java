/*
 * Maps a label end device to its web model on top of the end device base assembler. It copies the
 * label fields, converts the embedded status, and adds an LED control link for reactive device
 * types.
 */
package com.obvetia.aims.core.obvetia.web.model.assembler;

import com.obvetia.aims.core.entity.util.EndDeviceUtils;
import com.obvetia.aims.core.obvetia.entity.SLabel;
import com.obvetia.aims.core.obvetia.web.controller.SLabelController;
import com.obvetia.aims.core.obvetia.web.model.SLabelModel;
import com.obvetia.aims.core.obvetia.web.model.embeddable.assembler.SLabelStatusModelAssembler;
import com.obvetia.aims.core.web.model.assembler.EndDeviceModelAssembler;

import java.util.Optional;

import org.springframework.hateoas.IanaLinkRelations;
import org.springframework.hateoas.Link;

public final class SLabelModelAssembler extends EndDeviceModelAssembler<SLabel, SLabelModel> {

    private static final SLabelStatusModelAssembler sLabelStatusModelAssembler = new SLabelStatusModelAssembler();

    public SLabelModelAssembler() {
        super(SLabelController.class, SLabelModel.class);
    }

    @Override
    public SLabelModel toModel(SLabel sLabel) {
        SLabelModel model = super.toModel(sLabel);
        model.setMessageType(sLabel.getMessageType());
        model.setCurrentPage(sLabel.getCurrentPage());
        // The type is null-checked before the reactive test. Only reactive types get a link with
        // relation "led", whose href is the self href plus "/control/led"; for example, a self
        // href ending in "/5" gives one ending in "/5/control/led". If the base mapping set no
        // self link, get() throws NoSuchElementException.
        Optional.ofNullable(sLabel.getType())
                .filter(EndDeviceUtils::isReactive)
                .ifPresent(type -> model.add(Link.of(model.getLink(IanaLinkRelations.SELF).get().getHref() + "/control/led", "led")));
        model.setButtons(sLabel.getButtons());
        model.setPickingStatus(sLabel.getPickingStatus());
        model.setSLabelStatus(sLabelStatusModelAssembler.toModel(sLabel.getStatus()));

        return model;
    }
}
