/*
 * Concrete REST controller for servers, mapped under /Servers, bound to the fixed Server and
 * ServerModel types. It lists servers through its ServerService and rejects both state queries by
 * throwing UnsupportedOperationException, which the exception handler turns into 400. It also adds
 * a lookup by id that refreshes one kind of system info on the entity before returning it.
 */
package com.obvetia.aims.core.web.controller;

import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.entity.embeddable.SystemInfo;
import com.obvetia.aims.core.service.ServerService;
import com.obvetia.aims.core.web.model.ServerModel;

import java.util.List;
import java.util.Optional;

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
@RequestMapping("/Servers")
@Transactional
public class ServerController extends AimsCoreController<Server, ServerModel> {

    @Autowired
    private ServerService service;


    @Override
    @GetMapping
    public ResponseEntity<PagedModel<ServerModel>> getAll(@RequestParam final Optional<List<Long>> stationIds, final Pageable pageable) {
        return getPagedResponseEntityWithHttpHeaders(service.getAll(stationIds, pageable));
    }

    @Override
    @GetMapping(path = "/{groupId:(?=.*[A-z])(?:.(?<!control))*}", params = "state")
    public ResponseEntity<PagedModel<ServerModel>> getByGroupIdAndStateIn(@RequestHeader(value = "X-Station-Code") Optional<String> optStationCode,
                                                                          @PathVariable final String groupId,
                                                                          @RequestParam final List<String> state,
                                                                          final Pageable pageable) {
        // Always throws, so every such request ends in 400.
        throw new UnsupportedOperationException("Operation not supported.");
    }

    @Override
    @GetMapping(params = "state")
    public ResponseEntity<PagedModel<ServerModel>> getByStateIn(@RequestParam final List<String> state, @RequestParam final Optional<List<Long>> stationIds,
                                                                final Pageable pageable) {
        // Always throws; servers have no state query here.
        throw new UnsupportedOperationException("Operation not supported.");
    }

    @GetMapping(path = "/{id}", params = "systemInfoType")
    public ServerModel getOne(@PathVariable long id, @RequestParam String systemInfoType) {
        final Server server = service.getById(id);
        // The type name is upper-cased before valueOf, so "abc" is looked up as "ABC"; a name that
        // is not a SystemInfoType constant throws IllegalArgumentException, which becomes 400.
        server.updateSystemInfo(SystemInfo.SystemInfoType.valueOf(systemInfoType.toUpperCase()));
        return getModelAssemblerManager().toModel(server);
    }

}
