/*
 * Projection exposing only a gateway's config, for per-station listing.
 */
package com.obvetia.aims.core.obvetia.service.repository.projection;

import com.obvetia.aims.core.obvetia.entity.embeddable.SGatewayConfig;

public interface Config {
    SGatewayConfig getConfig();
}
