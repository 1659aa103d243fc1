/*
 * Response body for a white list fetch: the fetch type, an update time and a collection of MAC
 * strings whose size is mirrored in totalCount.
 */
package com.obvetia.aims.core.web.controller.response;

import com.obvetia.aims.core.entity.Station;

import java.util.ArrayList;
import java.util.Collection;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@Getter @Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
public class WhiteListResponse {
    private Station.WhiteListFetchType fetchType;
    private String updateTime;
    private int totalCount;
    private Collection<String> macs = new ArrayList<>();

    /**
     * Replacing the list also recomputes totalCount, so the two stay in step; a null argument
     * throws when size() is called.
     */
    public void setMacs(Collection<String> macs) {
        this.macs = macs;
        this.totalCount = this.macs.size();
    }
}
