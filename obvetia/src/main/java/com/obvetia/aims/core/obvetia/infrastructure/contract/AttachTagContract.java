package com.obvetia.aims.core.obvetia.infrastructure.contract;

import com.obvetia.aims.core.infrastructure.contract.OutboundContract;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public final class AttachTagContract extends OutboundContract {

    /**
     * Mac lists grouped by gateway and tag category.
     *
     * <pre>
     * {
     *     "attach":[
     *         {
     *           "gwMac": "B8BA94FF00000001",
     *           "tagCategory": 1,
     *           "macList": [
     *               {"mac": "B8BA94FF00000002"},
     *               {"mac": "B8BA94FF00000003"}
     *           ]
     *         },
     *         {
     *           "gwMac": "B8BA94FF00000001",
     *           "tagCategory": 7,
     *           "macList": [
     *               {"mac": "B8BA94FF00000004"},
     *               {"mac": "B8BA94FF00000005"}
     *           ]
     *         },
     *         ...
     *     ]
     * }
     * </pre>
     */
    private Collection<AttachContract> attach = new ArrayList<>();

    /**
     * One entry per gateway and tag category pair. The same gwMac repeats once for each category
     * it carries.
     */
    @Getter
    @Setter
    public static class AttachContract {

        private String gwMac;
        private int tagCategory;
        /**
         * Starts empty, so an entry with no macs is written as an empty list rather than null.
         */
        private Collection<MacContract> macList = new ArrayList<>();

    }

}
