/*
 * Response model for one content item, adding its type, index, text and process and status times
 * to the fields shared through AimsCoreModel.
 */
package com.obvetia.aims.core.web.model;

import com.obvetia.aims.core.entity.Content;

import java.util.Date;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * No field here is marked for inclusion, so equality and hash code come only from the superclass.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true, onlyExplicitlyIncluded = true)
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ContentModel extends AimsCoreModel {

    Content.ContentType type;
    int index;
    String content;
    Date processUpdateTime;
    Date statusUpdateTime;

}
