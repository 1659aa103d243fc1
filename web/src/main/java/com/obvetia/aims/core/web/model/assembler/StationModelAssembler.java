/*
 * Converts station entities into StationModel responses. It copies the station's descriptive,
 * location, white list and configuration fields, counts its access points, and links to them only
 * when there are any.
 */
package com.obvetia.aims.core.web.model.assembler;

import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo;

import com.obvetia.aims.core.entity.Station;
import com.obvetia.aims.core.web.controller.AccessPointController;
import com.obvetia.aims.core.web.controller.StationController;
import com.obvetia.aims.core.web.model.StationModel;

import org.springframework.hateoas.Link;

public final class StationModelAssembler extends AimsCoreModelAssembler<Station, StationModel> {

    public StationModelAssembler() {
        super(StationController.class, StationModel.class);
    }

    @Override
    public StationModel toModel(Station station) {
        StationModel model = super.toModel(station);

        // The code was already set by the base toModel; setting it again gives the same value.
        model.setCode(station.getCode());
        model.setName(station.getName());
        model.setCompany(station.getCompany());
        model.setDescription(station.getDescription());
        model.setZoneId(station.getZoneId());
        model.setIpNtpServer(station.getIpNtpServer());
        model.setDivisionCode(station.getDivisionCode());
        model.setCountry(station.getCountry());
        model.setRegion(station.getRegion());
        model.setCity(station.getCity());
        // Counted by loading the station's access point collection and taking its size.
        model.setAccessPointsCount(station.getAccessPoints().size());
        model.setLbsEnabled(station.isLbsEnabled());
        model.setWhiteListEnabled(station.isWhiteListEnabled());
        model.setWhiteListUpdateTime(station.getWhiteListUpdateTime());
        model.setStationConfig(station.getStationConfig());

        // For a station with id 3 and at least one access point the link is ...?stationId=3. With
        // zero access points no accessPoints link is added.
        if (0 < model.getAccessPointsCount()) {
            model.add(Link.of(linkTo(AccessPointController.class).toString() +
                            "?stationId=" + station.getId(),
                    "accessPoints"));
        }
        return model;
    }
}
