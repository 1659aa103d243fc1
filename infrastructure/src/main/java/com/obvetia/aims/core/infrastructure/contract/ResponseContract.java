/*
 * Adds a numeric response code and an error message to the inbound contract fields, with Lombok
 * generating the accessors, a no-argument constructor and toString.
 */
package com.obvetia.aims.core.infrastructure.contract;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@ToString
public class ResponseContract extends InboundContract {
    protected static final long serialVersionUID = 1L;

    private int responseCode;
    private String errorMessage;
}
