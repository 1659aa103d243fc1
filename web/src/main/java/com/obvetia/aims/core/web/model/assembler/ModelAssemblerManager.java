/*
 * Dispatches entities to the assembler registered for their class and wraps pages into HATEOAS
 * paged models. Assemblers are added first through addModelAssembler. toModel, toCollectionModel
 * and toPagedModel then look them up by the entity's real class. Paged output gets self,
 * status-template and first, prev, next and last links built from the current request URL.
 */
package com.obvetia.aims.core.web.model.assembler;

import com.obvetia.aims.core.entity.AimsCoreEntity;
import com.obvetia.aims.core.web.model.AimsCoreModel;
import com.obvetia.aims.core.web.model.ServerModel;

import jakarta.persistence.EntityNotFoundException;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Hibernate;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.HateoasPageableHandlerMethodArgumentResolver;
import org.springframework.hateoas.IanaLinkRelations;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.LinkRelation;
import org.springframework.hateoas.PagedModel;
import org.springframework.hateoas.UriTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponentsBuilder;

public class ModelAssemblerManager<T extends AimsCoreEntity, M extends AimsCoreModel> {
    /**
     * Keyed by entity class, as reported by each assembler's getEntityClass.
     */
    private final Map<Class<?>, AimsCoreModelAssembler<? extends AimsCoreEntity, ? extends AimsCoreModel>> modelAssemblers =
            new ConcurrentHashMap<>();

    private final HateoasPageableHandlerMethodArgumentResolver pageableResolver =
            new HateoasPageableHandlerMethodArgumentResolver();

    public void addModelAssembler(
            AimsCoreModelAssembler<? extends AimsCoreEntity, ? extends AimsCoreModel> modelAssembler) {
        // A second assembler for the same entity class replaces the first.
        modelAssemblers.put(modelAssembler.getEntityClass(), modelAssembler);
    }

    public M toModel(T entity) {
        if(entity == null) {
            throw new EntityNotFoundException("Entity not found.");
        }
        // Hibernate.unproxy yields the real entity class, so lazy proxies still match their
        // assembler. The lookup is by exact class, so an entity class with no registered assembler
        // makes get return null and the call fails.
        return (M) ((AimsCoreModelAssembler) modelAssemblers.get(Hibernate.unproxy(entity).getClass())).toModel(entity);
    }

    /**
     * Each entity goes through toModel, so a null element raises EntityNotFoundException. toList
     * returns an unmodifiable list.
     */
    public Collection<M> toCollectionModel(Collection<T> entities) {
        return entities.stream()
                .map(this::toModel)
                .toList();
    }

    public PagedModel<M> toPagedModel(Page<T> page) {
        // An empty page returns a bare PagedModel with no page metadata and no links.
        if(page.getContent().isEmpty()) {
            return PagedModel.empty();
        }
        Collection<M> collectionModel = toCollectionModel(page.getContent());
        PagedModel.PageMetadata pageMetadata =
                new PagedModel.PageMetadata(page.getSize(), page.getNumber(), page.getTotalElements(), page.getTotalPages());

        PagedModel<M> pagedModel = PagedModel.of(collectionModel, pageMetadata);

        return addPaginationLinks(pagedModel, page);
    }

    private PagedModel<M> addPaginationLinks(PagedModel<M> pagedModel, Page<T> page) {
        // Taken from the request bound to the current thread, so this only works inside a servlet
        // request.
        UriTemplate baseUri = UriTemplate.of(ServletUriComponentsBuilder.fromCurrentRequest().build().toString());
        // Navigation links are added only when another page exists on either side.
        boolean isNavigable = page.hasPrevious() || page.hasNext();

        pagedModel.add(createLink(baseUri, null, IanaLinkRelations.SELF));
        // Only the first element's class is checked; pages of ServerModel get no status template.
        // The iterator is non-empty because empty pages returned earlier.
        if (!ServerModel.class.isAssignableFrom(pagedModel.iterator().next().getClass())) {
            // Any occurrence of "status" in the URI suppresses the template. Otherwise "/x?page=1"
            // becomes "/x?page=1&status={status}" and "/x" becomes "/x?status={status}".
            if (!baseUri.toString().contains("status")) {
                pagedModel.add(Link.of(baseUri + (baseUri.toString().contains("?") ? "&" : "?") + "status={status}", AimsCoreLink.REL_STATUS));
            }
        }
        if (isNavigable) {
            pagedModel.add(createLink(baseUri,
                    PageRequest.of(0, page.getSize(), page.getSort()),
                    IanaLinkRelations.FIRST));
        }
        if (page.hasPrevious()) {
            pagedModel.add(createLink(baseUri, page.previousPageable(), IanaLinkRelations.PREV));
        }
        if (page.hasNext()) {
            pagedModel.add(createLink(baseUri, page.nextPageable(), IanaLinkRelations.NEXT));
        }
        if (isNavigable) {
            // The last page index is totalPages minus one, e.g. 5 pages give index 4. The guard
            // keeps it at 0 when there are no pages.
            int lastIndex = (page.getTotalPages() == 0) ? 0 : page.getTotalPages() - 1;
            pagedModel.add(createLink(baseUri,
                    PageRequest.of(lastIndex, page.getSize(), page.getSort()),
                    IanaLinkRelations.LAST));
        }

        return pagedModel;
    }

    private Link createLink(UriTemplate base, Pageable pageable, LinkRelation linkRelation) {
        // The base is expanded without variables. The resolver then writes the pageable's page,
        // size and sort into the query; the self link passes null for the pageable.
        UriComponentsBuilder builder = UriComponentsBuilder.fromUri(base.expand());
        pageableResolver.enhance(builder, null, pageable);
        return Link.of(UriTemplate.of(builder.build().toString()), linkRelation);
    }

    /**
     * Holds only the rel name used for the status template link.
     */
    private static class AimsCoreLink extends Link {
        private static final long serialVersionUID = 1L;
        private static final String REL_STATUS = "status";
    }
}
