package com.obvetia.aims.core.obvetia.web.model;

import com.obvetia.aims.core.web.model.ContentModel;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.springframework.hateoas.server.core.Relation;

/**
 * Web model for schedule content that adds a count to ContentModel, with Lombok accessors on a
 * private field. Equality ignores the count, and HAL collections are named resources.
 */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@Relation(collectionRelation = "resources")
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@NoArgsConstructor
public final class ScheduleContentModel extends ContentModel {

    int count;
}
