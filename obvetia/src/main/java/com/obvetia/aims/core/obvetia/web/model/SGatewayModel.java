package com.obvetia.aims.core.obvetia.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.obvetia.aims.core.obvetia.web.model.embeddable.SGatewayConfigModel;
import com.obvetia.aims.core.obvetia.web.model.embeddable.SGatewayStatusModel;
import com.obvetia.aims.core.web.model.AccessPointModel;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.hateoas.server.core.Relation;

/**
 * Access point model that carries a gateway configuration and status, with getters from Lombok and
 * hand-written setters. The field and setter annotations pin the JSON names to sGatewayConfig and
 * sGatewayStatus, with the lowercase s first, rather than names derived from the accessors.
 * Equality ignores both fields, and HAL collections are named resources.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Relation(collectionRelation = "resources")
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@NoArgsConstructor
public final class SGatewayModel extends AccessPointModel {

    @JsonProperty("sGatewayConfig")
    SGatewayConfigModel sGatewayConfig;

    @JsonProperty("sGatewayStatus")
    SGatewayStatusModel sGatewayStatus;

    @JsonProperty("sGatewayConfig")
    public void setSGatewayConfig(final SGatewayConfigModel sGatewayConfig) {
        this.sGatewayConfig = sGatewayConfig;
    }

    @JsonProperty("sGatewayStatus")
    public void setSGatewayStatus(final SGatewayStatusModel sGatewayStatus) {
        this.sGatewayStatus = sGatewayStatus;
    }
}
