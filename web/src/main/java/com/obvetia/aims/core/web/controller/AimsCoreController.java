/*
 * Generic abstract base for the entity REST controllers, holding the entity's AimsCoreService and
 * a ModelAssemblerManager that turns entities and pages into HATEOAS models. At injection time it
 * picks the service bean whose generic entity type matches the controller's first type argument.
 * It serves shared GET endpoints for listing all entities, looking one up by code, by group id and
 * by numeric id, all relative to each subclass's @RequestMapping. The two state queries are left
 * abstract, so each subclass supplies the mapping and its own state enum. Paged results go through
 * getPagedResponseEntityWithHttpHeaders.
 */
package com.obvetia.aims.core.web.controller;

import com.obvetia.aims.core.entity.AimsCoreEntity;
import com.obvetia.aims.core.service.AimsCoreService;
import com.obvetia.aims.core.web.model.AimsCoreModel;
import com.obvetia.aims.core.web.model.assembler.ModelAssemblerManager;

import java.util.List;
import java.util.Optional;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ResolvableType;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.hateoas.PagedModel;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

@Transactional
public abstract class AimsCoreController<T extends AimsCoreEntity, M extends AimsCoreModel> {

    /**
     * Set once by setService and used by every shared endpoint below.
     */
    private AimsCoreService<T> service;

    @Autowired
    private ModelAssemblerManager<T, M> modelAssemblerManager;

    @Autowired
    void setService(ListableBeanFactory beanFactory) {
        service = serviceOf(beanFactory);
    }

    // The service of the controller's entity type; a generic controller takes that of its type's bound
    @SuppressWarnings("unchecked")
    protected <S extends AimsCoreService<T>> S serviceOf(ListableBeanFactory beanFactory) {
        // Reads the first type argument as declared against AimsCoreController, whichever subclass
        // this actually is.
        Class<?> entityClass = ResolvableType.forClass(getClass()).as(AimsCoreController.class).getGeneric(0).resolve();
        // getTargetClass unwraps AOP proxies so that the real service class's generic is read.
        // Classes are compared with ==, so a service typed on a supertype or subtype does not
        // match. The first matching bean wins, and with no match orElseThrow raises
        // NoSuchElementException, which stops the controller from being created.
        return (S) beanFactory.getBeansOfType(AimsCoreService.class).values().stream()
                .filter(bean -> ResolvableType.forClass(AopUtils.getTargetClass(bean)).as(AimsCoreService.class).getGeneric(0).resolve() == entityClass)
                .findFirst().orElseThrow();
    }


    /**
     * Each subclass maps this with its own state enum, or rejects it.
     */
    public abstract ResponseEntity<PagedModel<M>> getByGroupIdAndStateIn(Optional<String> optStationCode, String groupId, List<String> state, Pageable pageable);

    public abstract ResponseEntity<PagedModel<M>> getByStateIn(List<String> state, Optional<List<Long>> stationIds, Pageable pageable);

    // ------------------------------- GET: /<EntityType>
    @GetMapping
    public ResponseEntity<PagedModel<M>> getAll(@RequestParam Optional<List<Long>> stationIds, Pageable pageable) {
        // Without stationIds every entity is paged; otherwise the service gets the ids to filter
        // by.
        return getPagedResponseEntityWithHttpHeaders(service.getAll(stationIds, pageable));
    }

    // ------------------------------- GET: /<EntityType>?code=
    @GetMapping(params = "code")
    public M getByCode(@RequestHeader(value = "X-Station-Code") Optional<String> optStationCode,
                       @RequestParam String code) {
        // An optional X-Station-Code header is passed along with the code.
        return getModelAssemblerManager().toModel(service.getByCode(optStationCode, code));
    }

    // ------------------------------- GET: /<EntityType>/<GroupId>?
    @GetMapping(path = "/{groupId:(?=.*[A-z])(?:.(?<!control))*}") // see java.util.regex.Pattern. Positive lookahead plus a tweak
    public ResponseEntity<PagedModel<M>> getByGroupId(@RequestHeader(value = "X-Station-Code") Optional<String> optStationCode,
                                                      @PathVariable String groupId,
                                                      Pageable pageable) {
        return getPagedResponseEntityWithHttpHeaders(service.getByGroupId(optStationCode, groupId, pageable));
    }

    // ------------------------------- GET: /<EntityType>/<id>
    @GetMapping("/{id:\\d+}")
    public M getOne(@RequestHeader(value = "X-Station-Code") Optional<String> optStationCode,
                    @PathVariable long id) {
        return getModelAssemblerManager().toModel(service.getById(optStationCode, id));
    }


    @SuppressWarnings("SameParameterValue")
    protected ResponseEntity<PagedModel<M>> getPagedResponseEntityWithHttpHeaders(Page<T> page) {
        // X-Total-Count carries the total over all pages, not the size of this page: with 45
        // matches and a page size of 20, the header is 45 while the body holds 20 models.
        final HttpHeaders headers = new HttpHeaders();
        headers.set("X-Total-Count", String.valueOf(page.getTotalElements()));

        return new ResponseEntity<>(getModelAssemblerManager().toPagedModel(page), headers, HttpStatus.OK);
    }

    /**
     * Subclasses use this to assemble single models, since the field is private.
     */
    public ModelAssemblerManager<T, M> getModelAssemblerManager() {
        return modelAssemblerManager;
    }

}
