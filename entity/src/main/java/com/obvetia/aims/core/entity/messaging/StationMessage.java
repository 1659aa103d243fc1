/*
 * Identifies the station for a request by a required non-blank code and an optional group id, with
 * Jackson leaving out the id.
 */
package com.obvetia.aims.core.entity.messaging;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.io.Serializable;

public class StationMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonIgnore
    private long id;

    @NotBlank
    private String code;

    @SuppressWarnings("squid:S1700")
    @Pattern(regexp = "(?=.*[A-Za-z])(?:.(?<!control))*")
    private String groupId;

    public long getId() {
        return id;
    }
    public String getCode() {
        return code;
    }
    public String getGroupId() {
        return groupId;
    }

    @JsonIgnore
    public void setId(final long id) {
        this.id = id;
    }
    public void setCode(final String code) {
        this.code = code;
    }
    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }
}
