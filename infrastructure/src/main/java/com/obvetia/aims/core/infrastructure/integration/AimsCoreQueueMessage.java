/*
 * Shared JPA mapping for the rows of queue entities: a database-generated id and the server_id
 * column, with equality and hash code based on id alone.
 */
package com.obvetia.aims.core.infrastructure.integration;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * Row of a DB job queue; server_id is the Server that claimed the row (0: unclaimed).
 */
@MappedSuperclass
@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public abstract class AimsCoreQueueMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY lets the database assign the id on insert; until then it stays 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    @Setter
    private long id;

    @Column(name = "server_id")
    private long serverId;
}
