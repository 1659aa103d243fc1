/*
 * Maps a gateway entity to its web model. The access point base assembler fills the common part,
 * then two nested assemblers turn the embedded config and status into their own models. Those
 * nested assemblers are shared static instances.
 */
package com.obvetia.aims.core.obvetia.web.model.assembler;

import com.obvetia.aims.core.obvetia.entity.SGateway;
import com.obvetia.aims.core.obvetia.web.controller.SGatewayController;
import com.obvetia.aims.core.obvetia.web.model.SGatewayModel;
import com.obvetia.aims.core.obvetia.web.model.embeddable.assembler.SGatewayConfigModelAssembler;
import com.obvetia.aims.core.obvetia.web.model.embeddable.assembler.SGatewayStatusModelAssembler;
import com.obvetia.aims.core.web.model.assembler.AccessPointModelAssembler;

public final class SGatewayModelAssembler extends AccessPointModelAssembler<SGateway, SGatewayModel> {

    /**
     * Neither nested assembler has any fields, so one static instance of each is reused by every
     * call.
     */
    private static final SGatewayConfigModelAssembler sGatewayConfigModelAssembler = new SGatewayConfigModelAssembler();
    private static final SGatewayStatusModelAssembler sGatewayStatusModelAssembler = new SGatewayStatusModelAssembler();

    public SGatewayModelAssembler() {
        super(SGatewayController.class, SGatewayModel.class);
    }

    @Override
    public SGatewayModel toModel(SGateway sGateway) {
        SGatewayModel model = super.toModel(sGateway);
        // A null config or status gives a null nested model, because both nested assemblers return
        // null for null input.
        model.setSGatewayConfig(sGatewayConfigModelAssembler.toModel(sGateway.getConfig()));
        model.setSGatewayStatus(sGatewayStatusModelAssembler.toModel(sGateway.getStatus()));

        return model;
    }
}
