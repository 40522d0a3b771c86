/*
 * Turns one decoded Delegation resource from the API into a MappedResource for the ORM store. It
 * takes the store coordinator from extras, fills a ModelForm built on the Delegation entity with
 * the payload's fields, and throws MapperStageException with readable messages when validation
 * fails. A panel relation is attached only when the payload carries a panel field.
 */
package com.obdalia.remote.core.service.worker;

import com.obdalia.remote.core.model.Delegation;
import com.obdalia.remote.core.service.worker.common.BaseMapper;
import com.selvara.orm.Entity;
import com.selvara.orm.PersistentStoreCoordinator;
import com.selvara.rest2.forms.ModelForm;
import com.selvara.rest2.resourceprocessor.decoder.DecodedResource;
import com.selvara.rest2.resourceprocessor.mapper.MappedResource;
import com.selvara.rest2.resourceprocessor.mapper.MapperStageException;
import com.selvara.rest2.resourceprocessor.pipeline.stage.StageWorker;

import java.util.HashMap;
import java.util.Map;

public class DelegationMapper extends BaseMapper implements StageWorker {

    @Override
    protected final String getEntityName() {
        return Delegation.class.getSimpleName();
    }

    @Override
    public final MappedResource getMappedResource(DecodedResource resource, Map<String, Object> extras) throws MapperStageException {
        final PersistentStoreCoordinator persistentStoreCoordinator = (PersistentStoreCoordinator) extras.get(EXTRAS_PSC);
        final Entity entity = persistentStoreCoordinator.getEntity(this.getEntityName());
        final ModelForm modelForm = new ModelForm(null, entity, null, new String[]{  // Known exclude fields in order to prevent validation error
                "localOrder",
                "localNickname",
                "localGeofencingEnabled",
                "pictureUriString",
                "isInRegion"
        });

        // Snake-case API field names map onto the entity's property names, and the resource
        // identifier becomes pk; an absent field is passed to the form as null.
        modelForm.setValueForProperty(resource.getIdentifier(), "pk");
        modelForm.setValueForProperty(resource.getFields().get("token"), "token");
        modelForm.setValueForProperty(resource.getFields().get("creation_time"), "creationTime");
        modelForm.setValueForProperty(resource.getFields().get("verified"), "verified");
        modelForm.setValueForProperty(resource.getFields().get("radius"), "radius");

        if (!modelForm.isValid()) {
            throw new MapperStageException(modelForm.getReadableValidationExceptions());
        }

        // Capacity 1 because panel is the only relation this mapper can add.
        Map<String, Object> relations = new HashMap<String, Object>(1);

        // Without the panel key the relations map stays empty and is still set on the result.
        if (resource.getFields() != null && resource.getFields().containsKey("panel")) {
            relations.put("panel", getRelatedResource("panel", resource, extras));
        }

        MappedResource mappedResource = new MappedResource();
        // The key names pk with the same identifier that was set on the form at the start.
        mappedResource.setKey("pk", resource.getIdentifier());
        mappedResource.setName(this.getEntityName());
        mappedResource.setFields(modelForm.getCleanedValues());
        mappedResource.setRelations(relations);

        return mappedResource;
    }
}
