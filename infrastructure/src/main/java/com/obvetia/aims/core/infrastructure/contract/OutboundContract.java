package com.obvetia.aims.core.infrastructure.contract;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Contract sent to an AccessPoint, with the AccessPoint's admin key.
 * Serializable: contracts travel in the batch job ExecutionContext.
 */
@NoArgsConstructor
@Getter
@Setter
@ToString
public class OutboundContract implements AimsCoreContract, Serializable {
    protected static final long serialVersionUID = 1L;

    /**
     * Excluded from toString so the admin key never appears in logs.
     */
    @ToString.Exclude
    private String key;
}
