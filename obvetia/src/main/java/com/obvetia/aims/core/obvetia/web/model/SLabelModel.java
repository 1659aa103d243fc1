/*
 * HATEOAS representation of an SLabel, built on EndDeviceModel. It adds the message type, current
 * page, buttons keyed by integer, picking status and a nested status model, and lists are rendered
 * under the "resources" relation. equals and hashCode defer entirely to EndDeviceModel, so none of
 * these SLabel fields affect equality.
 */
package com.obvetia.aims.core.obvetia.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.obvetia.aims.core.entity.messaging.AimsCoreMessage;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelButton;
import com.obvetia.aims.core.obvetia.entity.embeddable.SLabelPickingStatus;
import com.obvetia.aims.core.obvetia.web.model.embeddable.SLabelStatusModel;
import com.obvetia.aims.core.web.model.EndDeviceModel;

import java.util.HashMap;
import java.util.Map;

import org.springframework.hateoas.server.core.Relation;

@Relation(collectionRelation = "resources")
public final class SLabelModel extends EndDeviceModel
{

    // Configuration

    private AimsCoreMessage.MessageType messageType;

    private int currentPage;

    /**
     * Starts as an empty map; setButtons replaces it with whatever map it is given.
     */
    private Map<Integer, SLabelButton> buttons = new HashMap<>();

    private SLabelPickingStatus pickingStatus;

    // Variables

    @JsonProperty("sLabelStatus")
    private SLabelStatusModel sLabelStatus;


    public SLabelModel()
    {
        super();
    }

    // Getters and setters


    public AimsCoreMessage.MessageType getMessageType()
    {
        return this.messageType;
    }

    public int getCurrentPage()
    {
        return this.currentPage;
    }

    public Map<Integer, SLabelButton> getButtons()
    {
        return this.buttons;
    }

    public SLabelPickingStatus getPickingStatus()
    {
        return this.pickingStatus;
    }

    public SLabelStatusModel getSLabelStatus()
    {
        return this.sLabelStatus;
    }

    public void setMessageType(final AimsCoreMessage.MessageType messageType)
    {
        this.messageType = messageType;
    }

    public void setCurrentPage(final int currentPage)
    {
        this.currentPage = currentPage;
    }

    public void setButtons(final Map<Integer, SLabelButton> buttons)
    {
        this.buttons = buttons;
    }

    public void setPickingStatus(final SLabelPickingStatus pickingStatus)
    {
        this.pickingStatus = pickingStatus;
    }

    @JsonProperty("sLabelStatus")
    public void setSLabelStatus(final SLabelStatusModel sLabelStatus)
    {
        this.sLabelStatus = sLabelStatus;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof final SLabelModel other))
        {
            return false;
        }
        // The canEqual handshake makes equality require both sides to accept each other as
        // SLabelModel.
        if (!other.canEqual(this))
        {
            return false;
        }
        if (!super.equals(o))
        {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other)
    {
        return other instanceof SLabelModel;
    }

    @Override
    public int hashCode()
    {
        // Matches equals, which also uses only the superclass state.
        return super.hashCode();
    }


}
