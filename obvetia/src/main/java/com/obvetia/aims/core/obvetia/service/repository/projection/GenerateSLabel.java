/*
 * Projection of a label's page numbers and short address.
 */
package com.obvetia.aims.core.obvetia.service.repository.projection;

public interface GenerateSLabel {
    int getCurrentPage();
    int getReturnPage();
    int getExceptionPage();
    int getShortAddress();
}
