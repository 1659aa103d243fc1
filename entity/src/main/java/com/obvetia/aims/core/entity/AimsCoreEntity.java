/*
 * Gives each entity a database-generated id, a unique code, a group id and an optimistic-lock
 * version. Equality and hash code use id alone. State marks the enums of entity states, and
 * toStates turns state names into their constants.
 */
package com.obvetia.aims.core.entity;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Version;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

@MappedSuperclass
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public abstract class AimsCoreEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private long id;

    @Column(unique = true)
    private String code;

    private String groupId;

    /**
     * Hibernate raises this on each update and refuses an update made from a stale copy.
     */
    @Version
    private long version;

    public interface State {
        /**
         * Converts state names to the constants of the given state type.
         *
         * @throws IllegalArgumentException if a name is not a constant of the type
         */
        static <E extends Enum<E> & State> Collection<State> toStates(List<String> names, Class<E> type) {
            // Each name is upper-cased first, so "timeout" gives TIMEOUT. A name that is no
            // constant of the type makes Enum.valueOf throw, and the whole call fails.
            return names.stream().map(name -> (State) Enum.valueOf(type, name.toUpperCase())).collect(Collectors.toList());
        }
    }
}
