/*
 * Response model for a server: its address, type, core version and revision, a description, and a
 * nested system info model.
 */
package com.obvetia.aims.core.web.model;

import com.obvetia.aims.core.entity.Server;
import com.obvetia.aims.core.web.model.embeddable.SystemInfoModel;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.springframework.hateoas.server.core.Relation;

/**
 * The collection relation names the key under which lists of this model appear in HAL output:
 * "resources".
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@Relation(collectionRelation = "resources")
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@NoArgsConstructor
public final class ServerModel extends AimsCoreModel {

    String ipAddress;
    Server.ServerType type;
    String coreVersion;
    String coreRevision;
    String description;
    /**
     * Filled by ServerModelAssembler through SystemInfoModelAssembler.
     */
    SystemInfoModel systemInfo;
}
