package com.obvetia.aims.core.entity.embeddable;

import java.io.Serializable;

/**
 * Repräsentiert den Status eines Endgeräts.
 */

public interface EndDeviceStatus extends Serializable {
}
