/*
 * Maps end device entities onto EndDeviceModel subclasses. It copies the shared base fields, the
 * device fields and the two update times. It adds station and access point links only when those
 * relations are set, and always adds a contents link.
 */
package com.obvetia.aims.core.web.model.assembler;

import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo;

import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.web.controller.AccessPointController;
import com.obvetia.aims.core.web.controller.ContentController;
import com.obvetia.aims.core.web.controller.EndDeviceController;
import com.obvetia.aims.core.web.controller.StationController;
import com.obvetia.aims.core.web.model.EndDeviceModel;

import java.util.Date;
import java.util.Optional;

import org.springframework.hateoas.Link;

public abstract class EndDeviceModelAssembler<T extends EndDevice, R extends EndDeviceModel>
        extends AimsCoreModelAssembler<T, R> {

    /**
     * Defaults to EndDeviceController and the abstract EndDeviceModel, retyped as R.
     */
    protected EndDeviceModelAssembler() {
        this(EndDeviceController.class, (Class<R>) EndDeviceModel.class);
    }

    protected EndDeviceModelAssembler(Class<?> controllerClass, Class<R> resourceType) {
        super(controllerClass, resourceType);
    }

    @Override
    public R toModel(T entity) {
        R model = super.toModel(entity);

        model.setMacAddress(entity.getMacAddress());
        model.setType(entity.getType());
        model.setState(entity.getState());
        model.setNfcData(entity.getNfcData());
        model.setProcessUpdateTime(entity.getProcessUpdateTime());
        // A new Date is built from the status time's instant, and a null time stays null. The
        // process time is passed through as is.
        model.setStatusUpdateTime(
                entity.getStatusUpdateTime() != null ? Date.from(entity.getStatusUpdateTime().toInstant()) : null);

        // Devices without a station get no station link.
        Optional.ofNullable(entity.getStation())
                .ifPresent(station ->
                        model.add(Link.of(linkTo(StationController.class)
                                        .slash(station.getId())
                                        .toString(),
                                "station")));
        // Likewise, the access point link appears only when the device is attached to one.
        Optional.ofNullable(entity.getAccessPoint())
                .ifPresent(accessPoint ->
                        model.add(Link.of(linkTo(AccessPointController.class)
                                        .slash(accessPoint.getId())
                                        .toString(),
                                "accessPoint")));
        // Points at the content list filtered by this device, e.g. ...?endDeviceId=5.
        model.add(Link.of(linkTo(ContentController.class).toString() +
                        "?endDeviceId=" + entity.getId(),
                "contents"));

        return model;
    }
}
