/*
 * Holds a label's picking state: code, link status, LED color, and request and picking dates. It
 * can be built from a bare code or from a blink request. Equality compares every field, including
 * the dates.
 */
package com.obvetia.aims.core.obvetia.entity.embeddable;

import com.obvetia.aims.core.entity.EndDevice;
import com.obvetia.aims.core.obvetia.entity.SLabel;
import com.obvetia.aims.core.obvetia.web.controller.request.BlinkLedRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
public class SLabelPickingStatus implements Serializable {

  private static final long serialVersionUID = 1L;

  private String code;
  private SLabel.PickingLinkStatus pickingLinkStatus;
  private EndDevice.EndDeviceType.LedColor ledColor;
  private Date requestPickingDate;
  private Date pickingDate;

  public SLabelPickingStatus(String code) {
    this.code = code;
  }

  public SLabelPickingStatus(BlinkLedRequest request) {
    // The request's label must be non-null. Link status and picking date stay null.
    this.code = request.getSLabel().getCode();
    this.ledColor = request.getLedColor();
    // Stamps the request time when the object is built, not when the request was sent.
    this.requestPickingDate = new Date();
  }
}
