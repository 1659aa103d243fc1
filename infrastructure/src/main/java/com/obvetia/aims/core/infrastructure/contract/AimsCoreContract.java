/*
 * Declares an empty interface with no methods or constants.
 */
package com.obvetia.aims.core.infrastructure.contract;

public interface AimsCoreContract {

}
