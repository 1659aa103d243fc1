/*
 * Concrete REST controller for contents, mapped under /Contents, generic over the Content subtype
 * and its model. It fills its own ContentService reference through the base class's serviceOf,
 * implements the two state queries by converting state names to ContentState, and adds a paged
 * lookup by end device id. Every other endpoint is inherited from AimsCoreController.
 */
package com.obvetia.aims.core.web.controller;

import com.obvetia.aims.core.entity.AimsCoreEntity;
import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.service.ContentService;
import com.obvetia.aims.core.web.model.ContentModel;


import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.hateoas.PagedModel;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/Contents")
@Transactional
public class ContentController<T extends Content, M extends ContentModel> extends AimsCoreController<T, M> {

    /**
     * This typed copy gives access to the content-specific queries; the base class's reference is
     * private.
     */
    private ContentService<T> service;

    @Autowired
    void setContentService(ListableBeanFactory beanFactory) {
        service = serviceOf(beanFactory);
    }


    @Override
    @GetMapping(path = "/{groupId:(?=.*[A-z])(?:.(?<!control))*}", params = "state") // see java.util.regex.Pattern. Positive lookahead plus a tweak
    @SuppressWarnings("java:S6857")
    public ResponseEntity<PagedModel<M>> getByGroupIdAndStateIn(@RequestHeader(value = "X-Station-Code") Optional<String> optStationCode,
                                                                @PathVariable final String groupId,
                                                                @RequestParam final List<String> state,
                                                                final Pageable pageable) {
        // The group id path pattern is the same as the base class's, and a state parameter is also
        // needed here; states are converted against ContentState.
        return getPagedResponseEntityWithHttpHeaders(service.getByGroupIdAndStateIn(optStationCode, groupId, AimsCoreEntity.State.toStates(state, Content.ContentState.class), pageable));
    }

    @Override
    @GetMapping(params = "state")
    public ResponseEntity<PagedModel<M>> getByStateIn(@RequestParam List<String> state, @RequestParam final Optional<List<Long>> stationIds, final Pageable pageable) {
        // Matches only when a state parameter is present; without it, GET /Contents goes to the
        // base getAll.
        return getPagedResponseEntityWithHttpHeaders(service.getByStateIn(AimsCoreEntity.State.toStates(state, Content.ContentState.class), stationIds, pageable));
    }

    @SuppressWarnings("unused")
    @GetMapping(params = "endDeviceId")
    public ResponseEntity<PagedModel<M>> getByEndDeviceId(@RequestParam Long endDeviceId, Pageable pageable) {
        // Pages the contents linked to one end device.
        return getPagedResponseEntityWithHttpHeaders(service.getByEndDeviceId(endDeviceId, pageable));
    }

}
