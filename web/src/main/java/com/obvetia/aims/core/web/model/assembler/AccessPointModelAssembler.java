/*
 * Builds access point response models. It extends the shared id, code and group mapping with
 * device fields and a per-state count of the attached end devices. It then links the model to the
 * device list, a reboot action and the owning station.
 */
package com.obvetia.aims.core.web.model.assembler;

import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo;

import com.obvetia.aims.core.entity.AccessPoint;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.web.controller.AccessPointController;
import com.obvetia.aims.core.web.controller.EndDeviceController;
import com.obvetia.aims.core.web.controller.StationController;
import com.obvetia.aims.core.web.model.AccessPointModel;

import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.hateoas.Link;

public abstract class AccessPointModelAssembler<T extends AccessPoint, M extends AccessPointModel>
        extends AimsCoreModelAssembler<T, M> {

    /**
     * Used by subclasses that keep the default controller; the cast only retypes AccessPointModel
     * as M for the superclass.
     */
    protected AccessPointModelAssembler() {
        super(AccessPointController.class, (Class<M>) AccessPointModel.class);
    }

    protected AccessPointModelAssembler(Class<?> controllerClass, Class<M> resourceType) {
        super(controllerClass, resourceType);
    }

    @Override
    public M toModel(T entity) {
        M model = super.toModel(entity);

        model.setMacAddress(entity.getMacAddress());
        model.setIpAddress(entity.getIpAddress());
        model.setState(entity.getState());
        model.setName(entity.getName());
        model.setUriScheme(entity.getUriScheme());
        model.setPort(entity.getPort());
        model.setFirmwareVersion(entity.getFirmwareVersion());
        model.setLastConnectionDate(entity.getLastConnectionDate());
        // Counts end devices per state. For example, states [X, X, Y] give {X=2, Y=1}. An access
        // point with no end devices gives an empty map.
        model.setEndDevicesCountByState(
                entity.getEndDevices().stream()
                        .map(EndDevice::getState)
                        .collect(Collectors.groupingBy(Function.identity(), Collectors.counting())));

        // The device list link is the EndDeviceController base URL filtered by query, e.g.
        // ...?accessPointId=12.
        model.add(Link.of(linkTo(EndDeviceController.class).toString() +
                        "?accessPointId=" + entity.getId(),
                "endDevices"));
        // The reboot link appends /reboot after the id segment, e.g. .../12/reboot.
        model.add(Link.of(linkTo(AccessPointController.class)
                        .slash(entity.getId())
                        .toString() + "/reboot",
                "reboot"));
        // getStation() is dereferenced directly, so the entity must have a station.
        model.add(Link.of(linkTo(StationController.class)
                        .slash(entity.getStation().getId())
                        .toString(),
                "station"));

        return model;
    }
}
