/*
 * REST controller for stations, mapped under /Stations, offering listing, state, group and
 * location queries, registration, removal, update and a whitelist lookup. Each handler goes to
 * StationService, and single results are assembled into models through the base class.
 * Registration and removal are allowed only when the configured server type is not SINGLE. An
 * update of a missing station gives 204 No Content rather than an error.
 */
package com.obvetia.aims.core.web.controller;

import com.obvetia.aims.core.entity.AimsCoreEntity;
import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.entity.Station;
import com.obvetia.aims.core.entity.embeddable.StationWhiteListElement;
import com.obvetia.aims.core.service.StationService;
import com.obvetia.aims.core.web.model.StationModel;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Pageable;
import org.springframework.hateoas.PagedModel;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/Stations")
@Transactional
public class StationController extends AimsCoreController<Station, StationModel> {

    private static final Logger log = LoggerFactory.getLogger(StationController.class);

    /**
     * Holds the station-specific service used by every handler here.
     */
    @Autowired
    private StationService service;


    /**
     * The SpEL Elvis operator falls back to 'SINGLE' when the server.type system property is not
     * set; Spring then converts the string to a ServerType constant, so a value that matches no
     * constant makes this bean fail to build.
     */
    @Value("#{systemProperties['server.type']?: 'SINGLE'}")
    private Server.ServerType serverType;


    @Override
    @GetMapping
    public ResponseEntity<PagedModel<StationModel>> getAll(@RequestParam final Optional<List<Long>> ids, final Pageable pageable) {
        return getPagedResponseEntityWithHttpHeaders(service.getAll(ids, pageable));
    }

    @Override
    @GetMapping(path = "/{groupId:(?=.*[A-z])(?:.(?<!control))*}", params = "state") // see java.util.regex.Pattern. Positive lookahead plus a tweak
    @SuppressWarnings("java:S6857")
    public ResponseEntity<PagedModel<StationModel>> getByGroupIdAndStateIn(@RequestHeader(value = "X-Station-Code") Optional<String> optCode,
                                                                           @PathVariable final String groupId, @RequestParam final List<String> state, final Pageable pageable) {
        // The X-Station-Code header is passed to the service as optCode, together with the group
        // id and the states converted against StationStation's enum StationState.
        return getPagedResponseEntityWithHttpHeaders(service.getByGroupIdAndStateIn(optCode, groupId, AimsCoreEntity.State.toStates(state, Station.StationState.class), pageable));
    }

    @Override
    @GetMapping(params = "state")
    public ResponseEntity<PagedModel<StationModel>> getByStateIn(@RequestParam final List<String> state, @RequestParam final Optional<List<Long>> stationIds,
                                                                 final Pageable pageable) {
        // Converts state names against StationState before paging.
        return getPagedResponseEntityWithHttpHeaders(service.getByStateIn(AimsCoreEntity.State.toStates(state, Station.StationState.class), stationIds, pageable));
    }

    @GetMapping("/location")
    public ResponseEntity<PagedModel<StationModel>> getByCountryAndRegionAndCity(@RequestParam Optional<String> country, @RequestParam Optional<String> region,
                                                                                 @RequestParam Optional<String> city, final Pageable pageable) {
        // Country, region and city are each optional and passed on as Optionals, so the service
        // decides how absent parts filter.
        return getPagedResponseEntityWithHttpHeaders(service.getByCountryAndRegionAndCity(country, region, city, pageable));
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public StationModel register(@RequestBody final Station station) {
        // With serverType SINGLE, registration always fails with UnsupportedOperationException,
        // which becomes 400; otherwise the response is 201 with the new model.
        if (serverType == Server.ServerType.SINGLE) {
            throw new UnsupportedOperationException("Operation not supported.");
        }
        return getModelAssemblerManager().toModel(service.register(station));
    }

    @DeleteMapping("/{id:\\d+}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public void unregister(@PathVariable long id) {
        // Removal follows the same SINGLE rule as register and answers 202 Accepted when allowed.
        if (serverType == Server.ServerType.SINGLE) {
            throw new UnsupportedOperationException("Operation not supported.");
        }
        service.unregister(id);
    }

    @PutMapping("/{id:\\d+}")
    public ResponseEntity<StationModel> update(@PathVariable long id, @RequestBody Station updateStation) {
        // A missing id gives 204 No Content with a warning logged, not 404.
        if (!service.existsById(id)) {
            log.warn("Station not found with Id={}.", id);
            return ResponseEntity.noContent().build();
        }
        // The path id overrides any id in the body: PUT /Stations/3 with body id 9 updates station
        // 3.
        updateStation.setId(id);
        return ResponseEntity.ok(getModelAssemblerManager().toModel(service.update(updateStation)));
    }

    @GetMapping("/{code:.+}/whiteList")
    public ResponseEntity<Iterable<StationWhiteListElement>> getWhiteListByCode(@PathVariable String code) {
        // The whitelist is read from the station's map, and only its values are returned.
        final Map<String, StationWhiteListElement> whiteListMap = service.getByCode(code).getWhiteList();
        // An empty whitelist gives 204 No Content; otherwise all entries come back with 200.
        return whiteListMap.isEmpty() ? ResponseEntity.noContent().build() : ResponseEntity.ok(whiteListMap.values());
    }

}
