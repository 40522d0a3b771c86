/*
 * Turns the decoded User resource from the API into a MappedResource keyed by identifier. Before
 * mapping, it gives any first stored User row that has no identifier the identifier from the
 * response and saves it, so the local row and the incoming one share a key. The payload fields
 * then go through a ModelForm built on the User entity, and failed validation throws
 * MapperStageException.
 */
package com.obdalia.remote.core.service.worker;

import com.obdalia.remote.core.model.User;
import com.obdalia.remote.core.service.worker.common.BaseMapper;
import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.PersistentStoreCoordinator;
import com.selvara.orm.QuerySet;
import com.selvara.rest2.forms.ModelForm;
import com.selvara.rest2.resourceprocessor.decoder.DecodedResource;
import com.selvara.rest2.resourceprocessor.mapper.MappedResource;
import com.selvara.rest2.resourceprocessor.mapper.MapperStageException;

import java.util.List;
import java.util.Map;

public class UserMapper extends BaseMapper {

    @Override
    protected String getEntityName() {
        return User.class.getSimpleName();
    }

    @Override
    public MappedResource getMappedResource(DecodedResource resource, Map<String, Object> extras) throws MapperStageException {
        final PersistentStoreCoordinator persistentStoreCoordinator = (PersistentStoreCoordinator) extras.get(EXTRAS_PSC);
        final Entity entity = persistentStoreCoordinator.getEntity(this.getEntityName());
        final ManagedObjectContext managedObjectContext = new ManagedObjectContext(persistentStoreCoordinator);
        // Try to find anonymous user
        final List anonymousUserList = new QuerySet<User>(managedObjectContext, entity).limit(1).result();

        if (!anonymousUserList.isEmpty()) {
            final User anonymousUser = (User) anonymousUserList.get(0);

            // If anonymous user has no identifier then we grab it from API response
            if (anonymousUser.getIdentifier() == null) {
                // The identifier must be numeric; a non-numeric one throws NumberFormatException
                // here, not MapperStageException.
                anonymousUser.setIdentifier(Integer.valueOf(resource.getIdentifier()));
                // Saved, so that the merge below finds this user by its identifier.
                anonymousUser.save();
            }
        }

        final ModelForm modelForm = new ModelForm(null, entity, null, new String[]{  // Known exclude fields in order to prevent validation error
                "avatarUriString"
        });

        modelForm.setValueForProperty(resource.getIdentifier(), "identifier");
        modelForm.setValueForProperty(resource.getFields().get("first_name"), "firstName");
        modelForm.setValueForProperty(resource.getFields().get("last_name"), "lastName");
        modelForm.setValueForProperty(resource.getFields().get("email"), "email");
        // The API's cgu_accepted flag maps onto tcuAccepted.
        modelForm.setValueForProperty(resource.getFields().get("cgu_accepted"), "tcuAccepted");

        if (!modelForm.isValid()) {
            throw new MapperStageException(modelForm.getReadableValidationExceptions());
        }

        MappedResource mappedResource = new MappedResource();
        // Unlike the panel and delegation mappers, the key property is identifier, not pk.
        mappedResource.setKey("identifier", resource.getIdentifier());
        mappedResource.setName(this.getEntityName());
        mappedResource.setFields(modelForm.getCleanedValues());

        return mappedResource;
    }
}
