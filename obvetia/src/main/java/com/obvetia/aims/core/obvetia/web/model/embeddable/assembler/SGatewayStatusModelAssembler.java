/*
 * Copies the embedded gateway status into a new SGatewayStatusModel, returning null when there is
 * no status.
 */
package com.obvetia.aims.core.obvetia.web.model.embeddable.assembler;

import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayStatus;
import com.obvetia.aims.core.obvetia.web.model.embeddable.SGatewayStatusModel;

public final class SGatewayStatusModelAssembler {

    public SGatewayStatusModel toModel(SGatewayStatus status) {
        if (status == null) {
            return null;
        }

        SGatewayStatusModel model = new SGatewayStatusModel();

        // ntp and tml are the only two values transferred.
        model.setNtp(status.getNtp());
        model.setTml(status.getTml());

        return model;
    }
}
