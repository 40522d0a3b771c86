/*
 * Turns one decoded Panel resource from the API into a MappedResource for the ORM store. It copies
 * the owner, address, branding and position fields into a ModelForm built on the Panel entity,
 * throws MapperStageException when validation fails, and returns the cleaned values keyed by pk.
 * No relations are set.
 */
package com.obdalia.remote.core.service.worker;

import com.obdalia.remote.core.model.Panel;
import com.obdalia.remote.core.service.worker.common.BaseMapper;
import com.selvara.orm.Entity;
import com.selvara.orm.PersistentStoreCoordinator;
import com.selvara.rest2.forms.ModelForm;
import com.selvara.rest2.resourceprocessor.decoder.DecodedResource;
import com.selvara.rest2.resourceprocessor.mapper.MappedResource;
import com.selvara.rest2.resourceprocessor.mapper.MapperStageException;

import java.util.Map;

public class PanelMapper extends BaseMapper {

    @Override
    protected final String getEntityName() {
        return Panel.class.getSimpleName();
    }

    @Override
    public final MappedResource getMappedResource(DecodedResource resource, Map<String, Object> extras) throws MapperStageException {
        final PersistentStoreCoordinator persistentStoreCoordinator = (PersistentStoreCoordinator) extras.get(EXTRAS_PSC);
        final Entity entity = persistentStoreCoordinator.getEntity(this.getEntityName());
        // stateValue is excluded from validation, yet it is still filled from the payload's state
        // field below.
        final ModelForm modelForm = new ModelForm(null, entity, null, new String[]{  // Known exclude fields in order to prevent validation error
                "stateValue"
        });

        modelForm.setValueForProperty(resource.getIdentifier(), "pk");
        modelForm.setValueForProperty(resource.getFields().get("owner_first_name"), "ownerFirstName");
        modelForm.setValueForProperty(resource.getFields().get("owner_last_name"), "ownerLastName");
        modelForm.setValueForProperty(resource.getFields().get("street_number"), "streetNumber");
        modelForm.setValueForProperty(resource.getFields().get("street_name"), "streetName");
        modelForm.setValueForProperty(resource.getFields().get("zip_code"), "zipCode");
        modelForm.setValueForProperty(resource.getFields().get("city"), "city");
        // The logo URL is stored as a string property, not as a parsed URL.
        modelForm.setValueForProperty(resource.getFields().get("branding_logo_url"), "brandingLogoUrlString");
        modelForm.setValueForProperty(resource.getFields().get("state"), "stateValue");
        modelForm.setValueForProperty(resource.getFields().get("latitude"), "latitude");
        modelForm.setValueForProperty(resource.getFields().get("longitude"), "longitude");

        if (!modelForm.isValid()) {
            throw new MapperStageException(modelForm.getReadableValidationExceptions());
        }

        // No relations are set, so a Panel is stored on its own; delegations refer to it from
        // their side.
        MappedResource mappedResource = new MappedResource();
        mappedResource.setKey("pk", resource.getIdentifier());
        mappedResource.setName(this.getEntityName());
        mappedResource.setFields(modelForm.getCleanedValues());

        return mappedResource;
    }
}
