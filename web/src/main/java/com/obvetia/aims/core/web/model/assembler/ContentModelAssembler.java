/*
 * Converts content entities into ContentModel responses. It copies type, state, index, text and
 * times after the shared base fields. It then links the station, the end device and, when the
 * device has one, its access point.
 */
package com.obvetia.aims.core.web.model.assembler;

import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo;

import com.obvetia.aims.core.entity.Content;
import com.obvetia.aims.core.web.controller.AccessPointController;
import com.obvetia.aims.core.web.controller.ContentController;
import com.obvetia.aims.core.web.controller.EndDeviceController;
import com.obvetia.aims.core.web.controller.StationController;
import com.obvetia.aims.core.web.model.ContentModel;

import java.util.Optional;

import org.springframework.hateoas.Link;

public class ContentModelAssembler<T extends Content, M extends ContentModel>
        extends AimsCoreModelAssembler<T, M> {

    /**
     * The default instance serves ContentController with ContentModel; the cast only retypes it as
     * M.
     */
    public ContentModelAssembler() {
        this(ContentController.class, (Class<M>) ContentModel.class);
    }

    public ContentModelAssembler(Class<?> controllerClass, Class<M> resourceType) {
        super(controllerClass, resourceType);
    }

    @Override
    public M toModel(T entity) {
        M model = super.toModel(entity);

        model.setType(entity.getType());
        model.setState(entity.getState());
        model.setIndex(entity.getIndex());
        model.setContent(entity.getContent());
        model.setProcessUpdateTime(entity.getProcessUpdateTime());
        model.setStatusUpdateTime(entity.getStatusUpdateTime());

        // The station is dereferenced without a check, so every content must have one.
        model.add(Link.of(linkTo(StationController.class)
                        .slash(entity.getStation().getId())
                        .toString(),
                "station"));

        // The end device is required here too, since getEndDevice() is called directly. Only its
        // access point may be null; in that case the accessPoint link is omitted.
        Optional.ofNullable(entity.getEndDevice().getAccessPoint())
                .ifPresent(accessPoint ->
                        model.add(Link.of(linkTo(AccessPointController.class)
                                        .slash(accessPoint.getId())
                                        .toString(),
                                "accessPoint")));

        // Unlike the access point link, this one is always added.
        model.add(Link.of(linkTo(EndDeviceController.class)
                        .slash(entity.getEndDevice().getId())
                        .toString(),
                "endDevice"));

        return model;
    }
}
