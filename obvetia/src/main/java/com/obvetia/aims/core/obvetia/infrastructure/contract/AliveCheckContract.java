/*
 * Builds an outbound request that lists end-device MACs grouped by tag category, together with the
 * all and aliveInterval values. setAlive stores the groups and recomputes aliveCount, which stays
 * out of the JSON.
 */
package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.infrastructure.contract.OutboundContract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * AIMS request to check EndDevice connections
 *
 * Message example
 *
 * <pre>
 *     {
 *         "all": 600,
 *         "aliveInterval": 60,
 *         "alive": [
 *             {
 *                 "tagCategory": 1,
 *                 "macList": [
 *                   {"mac": "B8BA94FF00000001"},
 *                   {"mac": "B8BA94FF00000002"}
 *                 ]
 *             },
 *             ...
 *         ]
 *     }
 * </pre>
 */
@Getter
@Setter
public final class AliveCheckContract extends OutboundContract {

    private int all;
    private int aliveInterval;

    /**
     * Editing this collection in place leaves aliveCount stale, since only setAlive updates it;
     * the count starts at 0 for the empty default.
     */
    private Collection<AliveCheckEndDevicesContract> alive = new ArrayList<>();

    /**
     * Total number of macs in alive, not serialized
     */
    @JsonIgnore
    private int aliveCount;

    public void setAlive(final Collection<AliveCheckEndDevicesContract> alive) {
        this.alive = alive;
        // Sums each group's MAC list size, e.g. groups of 2 and 3 MACs give 5; a null argument
        // throws here.
        this.aliveCount = this.alive.stream().mapToInt(contract -> contract.getMacList().size()).sum();
    }

    /**
     * Macs of one tag category
     */
    @Getter
    @Setter
    public static class AliveCheckEndDevicesContract {

        private int tagCategory;
        private Collection<MacContract> macList = new ArrayList<>();

        /**
         * The only constructor: it takes one category-to-MACs entry, stores the category's numeric
         * value and copies the MACs into this group's own list.
         */
        public AliveCheckEndDevicesContract(final Map.Entry<EndDevice.EndDeviceType.Category, List<MacContract>> macContractsByCategory) {
            this.tagCategory = macContractsByCategory.getKey().getValue();
            this.macList.addAll(macContractsByCategory.getValue());
        }

    }

}
