/*
 * Stores one delegation record through the ORM: annotated fields map to columns, and the user and
 * panel are kept as foreign-key ids that are looked up through the managed object context on each
 * access. Beyond plain getters and setters, it works out a display nickname, loads a picture from
 * a stored content URI, and finds a record by its token.
 */
package com.obdalia.remote.core.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.selvara.logutils.Log;
import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObject;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.QuerySet;
import com.selvara.orm.annotation.BooleanFieldMarker;
import com.selvara.orm.annotation.CharFieldMarker;
import com.selvara.orm.annotation.DataModelMarker;
import com.selvara.orm.annotation.DateTimeFieldMarker;
import com.selvara.orm.annotation.DoubleFieldMarker;
import com.selvara.orm.annotation.ForeignKeyFieldMarker;
import com.selvara.orm.annotation.IntegerFieldMarker;

import hirondelle.date4j.DateTime;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@DataModelMarker(name="imaremote")
public class Delegation extends ManagedObject {

    /**
     * Indexed and unique, unlike the other columns, which may all be null or blank.
     */
    @IntegerFieldMarker(dbIndex=true, unique=true)
    private Integer pk = null;

    @CharFieldMarker(blank=true, maxLength=255, nullable=true)
    private String token = null;

    @DateTimeFieldMarker(blank=true, nullable=true)
    private DateTime creationTime = null;

    @IntegerFieldMarker(blank=true, nullable=true)
    private Integer  localOrder = null;

    @CharFieldMarker(blank=true, maxLength=255, nullable=true)
    private String localNickname = null;

    @BooleanFieldMarker(blank=true, nullable=true)
    private Boolean localGeofencingEnabled = null;

    @BooleanFieldMarker(blank=true, nullable=true)
    private Boolean verified =null;

    @BooleanFieldMarker(blank=true, nullable=true)
    private Boolean isInRegion =null;

    /**
     * Only the id is stored; getUser looks the User up again on every call.
     */
    @ForeignKeyFieldMarker(blank=true, nullable=true, relatedEntityName="User", relationName="user")
    private Long userId=null;

    @ForeignKeyFieldMarker(blank=true, nullable=true, relatedEntityName="Panel", relationName="panel")
    private Long panelId=null;

    /**
     * Kept as text; getPictureUri and getPicture parse it again on every call.
     */
    @CharFieldMarker(blank=true, maxLength=255, nullable=true)
    private String pictureUriString = null;

    @DoubleFieldMarker(blank=true, nullable=true)
    private Double  radius = null;

    public Delegation(ManagedObjectContext context, Uri uri) {
        super(context, uri);
    }

    public Integer getPk() {
        return pk;
    }

    public void setPk(Integer pk) {
        this.pk = pk;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public DateTime getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(DateTime creationTime) {
        this.creationTime = creationTime;
    }

    public Integer getLocalOrder() {
        return localOrder;
    }

    public void setLocalOrder(Integer localOrder) {
        this.localOrder = localOrder;
    }

    /**
     * The local nickname wins over the panel's default; with no local nickname and a panel set,
     * the panel's default is returned, and with neither the result is null. The panel is looked up
     * twice on that path.
     */
    public String getNickname() {
        if (localNickname != null) return localNickname;
        if (getPanel() != null) return getPanel().getDefaultNickname();
        return null;
    }

    public String getLocalNickname() {
        return localNickname;
    }

    public void setLocalNickname(String nickname) {
        this.localNickname = nickname;
    }

    public Boolean getLocalGeofencingEnabled() {
        return localGeofencingEnabled;
    }

    public void setLocalGeofencingEnabled(Boolean geofencingEnabled) {
        this.localGeofencingEnabled = geofencingEnabled;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getPanelId() {
        return panelId;
    }

    public void setPanelId(Long panelId) {
        this.panelId = panelId;
    }

    public final User getUser() {
        // Builds the User URI from the entity name and id through the store coordinator and
        // fetches that object from the context; a null id returns null without any lookup.
        return userId != null ? (User) getManagedObjectContext().getObject(getManagedObjectContext().getPersistentStoreCoordinator().getUri("User", userId)) : null;
    }

    public final Panel getPanel() {
        // Same lookup as getUser, for the Panel entity.
        return this.panelId != null ? (Panel) getManagedObjectContext().getObject(getManagedObjectContext().getPersistentStoreCoordinator().getUri("Panel", panelId)) : null;
    }

    public Boolean getVerified() {
        return verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

    public String getPictureUriString() {
        return pictureUriString;
    }

    public void setPictureUriString(String pictureUriString) {
        this.pictureUriString = pictureUriString;
    }

    public Uri getPictureUri() {
        if (pictureUriString == null) return null;
        // Uri.parse does not validate its input, so a malformed string still yields a Uri.
        return Uri.parse(pictureUriString);
    }

    public Boolean getIsInRegion() {
        return isInRegion;
    }

    public void setIsInRegion(Boolean isInRegion) {
        this.isInRegion = isInRegion;
    }

    /**
     * Returns null when no URI is stored, when the content resolver cannot open it, or when
     * decoding fails.
     */
    public Bitmap getPicture(Context context) {
        Uri uri = this.getPictureUri();
        Bitmap b = null;
        if (uri != null) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(uri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half width and half height, so a 2000x1000 image
                // becomes 1000x500, a quarter of the pixels.
                options.inSampleSize = 2;
                b = BitmapFactory.decodeStream(in, null, options);
            } catch (FileNotFoundException e) {
                // Only a missing file is caught and logged here; b stays null.
                Log.e(this.getClass().getName(), e.getLocalizedMessage());
            } finally {
                // The stream is closed on every path, and a failure to close is ignored because
                // decoding has already finished.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return b;
    }

    public static Delegation getDelegationFromToken(ManagedObjectContext managedObjectContext, String token) {
        // Throws a RuntimeException if the data model has no Delegation entity, instead of
        // returning null.
        Entity entity = managedObjectContext.getPersistentStoreCoordinator().getEntity("Delegation");
        if (entity == null) {
            throw new RuntimeException("Entity not found for Delegation");
        } else {
            // Matches the token exactly and fetches at most one row; with no match the method
            // returns null.
            QuerySet<Delegation> querySet = (new QuerySet<Delegation>(managedObjectContext, entity)).filter("token", token);
            querySet = querySet.limit(1);
            List<Delegation> delegations = querySet.result();
            if (!delegations.isEmpty()) {
                return delegations.get(0);
            }
            return null;
        }
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

}
