/*
 * A serializable holder of one boolean result, with a no-argument constructor, getter, setter and
 * toString generated by Lombok.
 */
package com.obvetia.aims.core.infrastructure.contract;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Contract received from an AccessPoint.
 */
@NoArgsConstructor
@Getter
@Setter
@ToString
public class InboundContract implements Serializable {
    protected static final long serialVersionUID = 1L;

    private boolean result;
}
