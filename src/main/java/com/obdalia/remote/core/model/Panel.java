/*
 * Persisted panel record in the ORM data model, holding the owner's name, street address,
 * coordinates, a branding logo link and an on/off state stored as an integer. The state takes
 * three forms: remote strings paired by getStateMapping, the PanelState enum, and the enum ordinal
 * kept in stateValue. The static converters move between strings and enum, while getState and
 * setState move between enum and ordinal. Display helpers build names and addresses from the
 * nullable text fields with a dash fallback. getPanelFromPk fetches one panel by pk through a
 * QuerySet on the given context.
 */
package com.obdalia.remote.core.model;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObject;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.QuerySet;
import com.selvara.orm.annotation.CharFieldMarker;
import com.selvara.orm.annotation.DataModelMarker;
import com.selvara.orm.annotation.DoubleFieldMarker;
import com.selvara.orm.annotation.IntegerFieldMarker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@DataModelMarker(name = Panel.DATA_MODEL_NAME)
public class Panel extends ManagedObject {

    //region Constants and Enumerations
    // -----------------------------------------
    static final String DATA_MODEL_NAME = "imaremote";
    // -----------------------------------------
    public enum PanelState {
        /**
         * Order matters because getState and setState persist ordinals, so STATE_UNKNOWN must stay
         * at 0, the reading for a null stateValue; inserting or reordering constants would
         * reinterpret stored values.
         */
        STATE_UNKNOWN,
        STATE_OFF,
        STATE_ON_PARTIALLY,
        STATE_ON_COMPLETELY
    }
    // -----------------------------------------
    public static String getRemoteStateFromLocalValue(final PanelState panelState) {
        // Returns null for STATE_UNKNOWN, which has no entry in the mapping, and for a null
        // argument; e.g. STATE_OFF gives "full_off".
        return Panel.getStateMapping().get(panelState);
    }
    // -----------------------------------------
    private static Map<Panel.PanelState, String> getStateMapping() {
        // A new map is built on every call and covers three of the four states, leaving out
        // STATE_UNKNOWN so it never gets a remote string.
        final Map<Panel.PanelState, String> map = new HashMap<>();
        map.put(Panel.PanelState.STATE_ON_PARTIALLY, Panel.REMOTE_STATE_ON_PARTIALLY);
        map.put(Panel.PanelState.STATE_ON_COMPLETELY, Panel.REMOTE_STATE_ON_COMPLETELY);
        map.put(Panel.PanelState.STATE_OFF, Panel.REMOTE_STATE_OFF);
        return map;
    }
    // -----------------------------------------
    public static PanelState getLocalStateFromRemoteValue(final String remoteState) {
        // Default kept when remoteState is null or matches none of the mapped strings; e.g.
        // "standby" gives STATE_UNKNOWN while "part_on" gives STATE_ON_PARTIALLY.
        PanelState state = Panel.PanelState.STATE_UNKNOWN;
        if (remoteState != null) {
            // Scans every entry instead of using a reverse map; the three remote strings are
            // distinct, so at most one entry matches and the assignment inside the loop is
            // unambiguous.
            for (Map.Entry<PanelState, String> entry : Panel.getStateMapping().entrySet()) {
                if (remoteState.equals(entry.getValue())) {
                    state = entry.getKey();
                }
            }
        }
        return state;
    }
    // -----------------------------------------
    private static final String REMOTE_STATE_ON_PARTIALLY = "part_on";
    private static final String REMOTE_STATE_ON_COMPLETELY = "full_on";
    private static final String REMOTE_STATE_OFF = "full_off";
    //endregion
    ////////////////////////////////////////////////////////////////////////
    //region Global Variables
    // -----------------------------------------
    @IntegerFieldMarker(unique = true, dbIndex = true)
    private Integer pk = null;

    /**
     * Owner name parts, nullable and up to 255 characters; getFullName and getDefaultNickname
     * treat null and empty alike.
     */
    @CharFieldMarker(nullable = true, blank = true, maxLength = 255)
    private String ownerFirstName = null;

    @CharFieldMarker(nullable = true, blank = true, maxLength = 255)
    private String ownerLastName = null;

    @CharFieldMarker(nullable = true, blank = true, maxLength = 255)
    private String streetNumber = null;

    @CharFieldMarker(nullable = true, blank = true, maxLength = 255)
    private String streetName = null;

    @CharFieldMarker(nullable = true, blank = true, maxLength = 255)
    private String zipCode = null;

    @CharFieldMarker(nullable = true, blank = true, maxLength = 255)
    private String city = null;

    /**
     * Raw logo address as stored; getBrandingLogoUrl parses it again on each call.
     */
    @CharFieldMarker(nullable = true, blank = true, maxLength = 255)
    private String brandingLogoUrlString = null;

    @DoubleFieldMarker(nullable = true, blank = true)
    private Double latitude = null;

    @DoubleFieldMarker(nullable = true, blank = true)
    private Double longitude = null;

    /**
     * Holds the PanelState ordinal, not the remote string; null reads as 0, i.e. STATE_UNKNOWN.
     */
    @IntegerFieldMarker(nullable = true, blank = true)
    private Integer stateValue = null;
    //endregion
    ////////////////////////////////////////////////////////////////////////
    //region Initializers and Class Methods
    // -----------------------------------------
    public Panel(final ManagedObjectContext managedObjectContext, final Uri uri) {
        super(managedObjectContext, uri);
    }
    // -----------------------------------------
    //endregion
    ////////////////////////////////////////////////////////////////////////
    //region Getters / Setters
    // -----------------------------------------

    public Integer getPk() {
        return pk;
    }

    public void setPk(final Integer pk) {
        this.pk = pk;
    }

    public String getOwnerFirstName() {
        return ownerFirstName;
    }

    public void setOwnerFirstName(final String ownerFirstName) {
        this.ownerFirstName = ownerFirstName;
    }

    public String getOwnerLastName() {
        return ownerLastName;
    }

    public void setOwnerLastName(final String ownerLastName) {
        this.ownerLastName = ownerLastName;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(final String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(final String streetName) {
        this.streetName = streetName;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(final String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public String getBrandingLogoUrlString() {
        return brandingLogoUrlString;
    }

    public void setBrandingLogoUrlString(final String brandingLogoUrlString) {
        this.brandingLogoUrlString = brandingLogoUrlString;
    }

    @Nullable
    public URL getBrandingLogoUrl() {
        URL panelUrl;
        // TextUtils.isEmpty covers both null and "", so neither reaches the URL constructor.
        if (TextUtils.isEmpty(this.brandingLogoUrlString)) {
            panelUrl = null;
        } else {
            try {
                panelUrl = new URL(this.brandingLogoUrlString);
            } catch (MalformedURLException e) {
                // A malformed string, such as one without a protocol, is logged and yields null
                // instead of propagating the exception, so callers need only the null check that
                // @Nullable signals.
                panelUrl = null;
                Log.e(this.getClass().getName(), e.getLocalizedMessage());
            }
        }
        return panelUrl;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(final Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(final Double longitude) {
        this.longitude = longitude;
    }

    public Integer getStateValue() {
        return stateValue;
    }

    public void setStateValue(final Integer stateValue) {
        this.stateValue = stateValue;
    }

    public PanelState getState() {
        // Null is read as ordinal 0; e.g. stateValue 2 gives STATE_ON_PARTIALLY, while 4 or more
        // lies past the four constants and gives STATE_UNKNOWN.
        final int s = this.stateValue != null ? this.stateValue : 0;
        final PanelState panelState;
        if (s < PanelState.values().length) {
            panelState = PanelState.values()[s];
        } else {
            panelState = PanelState.STATE_UNKNOWN;
        }
        return panelState;
    }

    public void setState(final PanelState panelState) {
        // Uses the same null-as-0 reading as getState, so setting STATE_UNKNOWN on a null
        // stateValue leaves it null; the field is written only on a real change. panelState must
        // be non-null or ordinal() throws.
        final int currentState  = this.stateValue != null ? this.stateValue : 0;
        if (currentState != panelState.ordinal()) {
            this.stateValue = panelState.ordinal();
        }
    }

    public final List<Delegation> getOrderedDelegations() {
        // Follows the delegationSet relation and sorts ascending by each delegation's localOrder.
        return this.getRelatedObjects("delegationSet").all().orderBy("localOrder").result();
    }

    public String getFullName() {
        // example: "John DOE"
        String fullName;
        // Both parts must be non-empty: "John" and "Doe" give "John DOE", with the last name
        // upper-cased in the device locale.
        if (this.ownerFirstName != null && this.ownerFirstName.length() > 0 && this.ownerLastName != null && this.ownerLastName.length() > 0) {
            fullName = this.ownerFirstName + " " + this.ownerLastName.toUpperCase(Locale.getDefault());
        }
        else if (this.ownerFirstName != null && this.ownerFirstName.length() > 0) {
            fullName = this.ownerFirstName;
        }
        else if (this.ownerLastName != null && this.ownerLastName.length() > 0) {
            fullName = this.ownerLastName.toUpperCase(Locale.getDefault());
        }
        else {
            // Placeholder when neither name part has text, so callers never get null or an empty
            // string.
            fullName = "-";
        }
        return fullName;
    }

    public String getDefaultNickname() {
        // example: "John D."
        String defaultNickname;
        if (this.ownerFirstName != null && this.ownerFirstName.length() > 0 && this.ownerLastName != null && this.ownerLastName.length() > 0) {
            // Keeps only the last name's first character plus a dot: "John" and "doe" give "John
            // D."; substring(0, 1) cannot fail because the length was checked above.
            defaultNickname = this.ownerFirstName + " " + this.ownerLastName.substring(0, 1).toUpperCase(Locale.getDefault()) + ".";
        }
        else if (this.ownerFirstName != null && this.ownerFirstName.length() > 0) {
            defaultNickname = this.ownerFirstName;
        }
        else if (this.ownerLastName != null && this.ownerLastName.length() > 0) {
            // With only a last name, "doe" gives "D.".
            defaultNickname = this.ownerLastName.substring(0, 1).toUpperCase(Locale.getDefault()) + ".";
        }
        else {
            defaultNickname = "-";
        }
        return defaultNickname;
    }

    public String getFullStreet() {
        final StringBuilder fullAddress = new StringBuilder("");
        // Number and name are joined with one space; "12" and "Main St" give "12 Main St".
        if (this.streetNumber != null && this.streetNumber.length() > 0) {
            fullAddress.append(this.streetNumber);
            fullAddress.append(" ");
        }
        if (this.streetName != null && this.streetName.length() > 0) {
            fullAddress.append(this.streetName);
        }
        else {
            // The dash replaces a missing street name even when a number was written, so "12"
            // alone gives "12 -"; the result is never empty.
            fullAddress.append("-");
        }
        return fullAddress.toString();
    }

    public String getFullAddress() {
        final StringBuilder fullAddress = new StringBuilder(this.getFullStreet());

        // Since getFullStreet never returns an empty string, the length test always passes and the
        // zip is appended whenever it is non-null, even when empty; e.g. "12 Main St - 75001
        // Paris".
        if (this.zipCode != null && fullAddress.length() > 0) {
            fullAddress.append(" - ");
            fullAddress.append(this.zipCode);
        }
        // City is skipped when null or empty, unlike the zip code, which only needs to be
        // non-null.
        if (this.city != null && this.city.length() > 0) {
            fullAddress.append(" ");
            fullAddress.append(this.city);
        }
        return fullAddress.toString();
    }

    //endregion
    ////////////////////////////////////////////////////////////////////////
    //region Static methods
    // -----------------------------------------
    public static Panel getPanelFromPk(final ManagedObjectContext managedObjectContext, Integer panelId) {
        // Looks up the entity registered as "Panel"; a missing registration throws instead of
        // returning null.
        final Entity entity = managedObjectContext.getPersistentStoreCoordinator().getEntity("Panel");
        if (entity == null) {
            throw new RuntimeException("Entity not found for Panel");
        }
        // limit(1) fetches at most one row, and pk is declared unique, so that row is the only
        // match; returns null when no panel has this pk.
        final List<Panel> panels = new QuerySet<Panel>(managedObjectContext, entity).filter("pk", panelId).limit(1).result();
        if (!panels.isEmpty()) {
            return panels.get(0);
        }
        return null;
    }
    //endregion
    ////////////////////////////////////////////////////////////////////////
}
