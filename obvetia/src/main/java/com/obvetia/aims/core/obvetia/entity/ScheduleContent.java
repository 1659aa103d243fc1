package com.obvetia.aims.core.obvetia.entity;

import com.obvetia.aims.core.entity.Content;

import jakarta.persistence.Entity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.DynamicUpdate;

/**
 * JPA entity, a subtype of Content, holding only a count. DynamicUpdate limits updates to changed
 * columns, and equality relies on the superclass alone.
 */
@Entity
@DynamicUpdate
@Data
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@ToString(callSuper = true)
public class ScheduleContent extends Content {
    private static final long serialVersionUID = 1L;

    private int count;
}
