/*
 * Persisted user record in the same "imaremote" data model as Panel, holding name, email, avatar
 * location and terms acceptance. getFullName combines the name parts. The stored avatar string is
 * parsed to a Uri and then decoded into a downsampled Bitmap through the content resolver.
 * getOrderedDelegations runs two queries on the delegationSet relation and merges them so verified
 * entries come first.
 */
package com.obdalia.remote.core.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.selvara.logutils.Log;
import com.selvara.orm.ManagedObject;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.annotation.BooleanFieldMarker;
import com.selvara.orm.annotation.CharFieldMarker;
import com.selvara.orm.annotation.DataModelMarker;
import com.selvara.orm.annotation.IntegerFieldMarker;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

@DataModelMarker(name = User.DATA_MODEL_NAME)
public class User extends ManagedObject {

    //region Constants and Enumerations
    // -----------------------------------------
    static final String DATA_MODEL_NAME = "imaremote";
    // -----------------------------------------
    //endregion
    ////////////////////////////////////////////////////////////////////////
    //region Global Variables
    // -----------------------------------------

    @IntegerFieldMarker(dbIndex = true, unique = false, blank = false, nullable = true)
    private Integer identifier = null;

    @CharFieldMarker( maxLength = 255, blank = true, nullable = true)
    private String lastName = null;

    @CharFieldMarker(maxLength = 255, blank = true, nullable = true)
    private String firstName = null;

    @CharFieldMarker(maxLength = 255, blank = true, nullable = true)
    private String email = null;

    /**
     * Stored as text; getAvatarUri parses it and getAvatar reads the image behind it.
     */
    @CharFieldMarker(maxLength = 255, blank = true, nullable = true)
    private String avatarUriString = null;

    /**
     * A nullable Boolean, so a user with no recorded answer keeps null rather than false.
     */
    @BooleanFieldMarker(nullable = true, blank = false)
    private Boolean tcuAccepted = null;
    //endregion
    ////////////////////////////////////////////////////////////////////////
    //region Initializers and Class Methods
    // -----------------------------------------
    public User(final ManagedObjectContext managedObjectContext, final Uri uri) {
        super(managedObjectContext, uri);
    }
    // -----------------------------------------
    //endregion
    ////////////////////////////////////////////////////////////////////////
    //region Getters / Setters
    // -----------------------------------------

    public Integer getIdentifier() {
        return identifier;
    }

    public void setIdentifier(final Integer identifier) {
        this.identifier = identifier;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getFullName() {
        // Null parts become empty strings: "John" and "Doe" give "John DOE", a missing first name
        // gives " DOE" and both missing give a single space, with no dash fallback as in Panel.
        String lastName = this.lastName != null ? this.lastName : "";
        String firstName = this.firstName != null ? this.firstName : "";
        return String.format(Locale.getDefault(), "%s %s", firstName, lastName.toUpperCase(Locale.getDefault()));
    }

    public String getAvatarUriString() {
        return avatarUriString;
    }

    public void setAvatarUriString(final String avatarUriString) {
        this.avatarUriString = avatarUriString;
    }

    public Uri getAvatarUri() {
        Uri uri = null;
        // Only null is skipped; an empty string is still handed to Uri.parse.
        if (this.avatarUriString != null) {
            uri = Uri.parse(this.avatarUriString);
        }
        return uri;
    }

    public Bitmap getAvatar(final Context context) {
        Bitmap bitmap = null;

        if (this.getAvatarUri() != null) {
            try {
                // Opens the content read-only through the ContentResolver; FileNotFoundException
                // is raised when the URI cannot be opened.
                final ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(this.getAvatarUri(), "r");
                try {
                    final FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 2 halves width and height, so a 2000x1500 image decodes to
                    // 1000x750, a quarter of the pixels.
                    options.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                } finally {
                    // Closed even when decoding throws, as on running out of memory.
                    parcelFileDescriptor.close();
                }

            } catch (FileNotFoundException e) {
                Log.e(this.getClass().getName(), e.getLocalizedMessage());
            } catch (IOException e) {
                Log.e(this.getClass().getName(), e.getLocalizedMessage());
            }
        }

        // Null when there is no avatar URI, when opening or closing fails, or when the data cannot
        // be decoded.
        return bitmap;
    }

    public Boolean getTcuAccepted() {
        return tcuAccepted;
    }

    public void setTcuAccepted(final Boolean tcuAccepted) {
        this.tcuAccepted = tcuAccepted;
    }

    // Verified delegations first, then the remaining ones, each in local order
    public final List<Delegation> getOrderedDelegations() {

        // Two queries on the same relation: every delegation in localOrder, then only those whose
        // verified field equals 1.
        final List<Delegation> fullOrderedDelegations = this.getRelatedObjects("delegationSet").all().orderBy("localOrder").result();
        final List<Delegation> verifiedDelegations =
                this.getRelatedObjects("delegationSet")
                        .all()
                        .filter("verified",1)
                        .orderBy("localOrder")
                        .result();

        // removeAll matches by equals(), dropping the verified ones, and the rest are appended
        // after them; e.g. localOrder 1 to 4 with 2 and 4 verified yields 2, 4, 1, 3.
        fullOrderedDelegations.removeAll(verifiedDelegations);
        verifiedDelegations.addAll(fullOrderedDelegations);

        return verifiedDelegations;
    }

    //endregion
    ////////////////////////////////////////////////////////////////////////
}
