/*
 * Base of the REST models, adding code, group id and state to the links of RepresentationModel;
 * Lombok generates the accessors.
 */
package com.obvetia.aims.core.web.model;

import com.obvetia.aims.core.entity.AimsCoreEntity;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.springframework.hateoas.RepresentationModel;

/**
 * No field is explicitly included, so equality comes only from RepresentationModel's own.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public abstract class AimsCoreModel extends RepresentationModel<AimsCoreModel> {

    String code;
    String groupId;
    AimsCoreEntity.State state;

}
