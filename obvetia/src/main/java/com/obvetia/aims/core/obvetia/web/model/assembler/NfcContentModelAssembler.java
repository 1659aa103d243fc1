/*
 * Builds the web model for NFC content by adding the NFC data to what the base content assembler
 * fills in.
 */
package com.obvetia.aims.core.obvetia.web.model.assembler;

import com.obvetia.aims.core.obvetia.entity.NfcContent;
import com.obvetia.aims.core.obvetia.web.model.NfcContentModel;
import com.obvetia.aims.core.web.controller.ContentController;
import com.obvetia.aims.core.web.model.assembler.ContentModelAssembler;

public final class NfcContentModelAssembler extends ContentModelAssembler<NfcContent, NfcContentModel> {

    public NfcContentModelAssembler() {
        // Unlike the other content assemblers here, this one passes the general ContentController
        // class to the base constructor.
        super(ContentController.class, NfcContentModel.class);
    }

    @Override
    public NfcContentModel toModel(NfcContent nfcContent) {
        NfcContentModel model = super.toModel(nfcContent);
        model.setNfcData(nfcContent.getNfcData());

        return model;
    }
}
