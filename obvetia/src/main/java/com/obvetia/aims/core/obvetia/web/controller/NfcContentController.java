/*
 * Binds the request handling inherited from ContentController to NfcContent entities and
 * NfcContentModel representations under /NfcContents; it adds no members.
 */
package com.obvetia.aims.core.obvetia.web.controller;

import com.obvetia.aims.core.obvetia.entity.NfcContent;
import com.obvetia.aims.core.obvetia.web.model.NfcContentModel;
import com.obvetia.aims.core.web.controller.ContentController;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/NfcContents")
@Transactional
public class NfcContentController extends ContentController<NfcContent, NfcContentModel> {
}
