/*
 * Value classes for items the app keeps and syncs, and the two file-like cases can travel between
 * Android components as Parcels. A PasswordRow is one named field of a stored item: it holds a
 * field name, a plain and an encrypted value, a display type, its owning item's id, a category and
 * an order index. Field names come from the FIELD_ constants, and localizedName turns any known
 * name into a translated label for the screen. Parcelling writes the BaseSyncedInfo part first and
 * then this class's fields in a fixed order, and the private Parcel constructor reads them back in
 * that same order.
 */
package com.belnorex.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.belnorex.BigDApp;

import norvania.rarzip7ziptar.R;

public class PasswordRow extends BaseSyncedInfo {
    /**
     * Several field names share their text with a TYPE_ constant ("password", "url", "number"), so
     * a given string may be read either as a field name or as a value type depending on which
     * field it is compared to.
     */
    public static final String FIELD_PASSWORD_NAME = "password";
    public static final String FIELD_USERNAME_EMAIL_NAME = "username";
    public static final String FIELD_URL_NAME = "url";
    public static final String FIELD_TITLE_NAME = "title";
    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_PIN = "pin";
    public static final String FIELD_MEMBER_NUMBER = "member_number";
    public static final String FIELD_CONTACT_NUMBER = "contact_number";
    public static final String FIELD_CODE_TYPE = "code_type";

    public static final String FIELD_TYPE_OF_ACCOUNT = "type_of_account";
    public static final String FIELD_BANK_BRANCH = "bank_branch";
    public static final String FIELD_IBAN = "iban";
    public static final String FIELD_SWIFT = "swift";
    public static final String FIELD_BANK_CONTACT_PERSON = "bank_contact_person";
    public static final String FIELD_BANK_CONTACT_NUMBER = "bank_contact_number";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_HOLDER_NAME_NAME = "holder_name";
    public static final String FIELD_ACCOUNT_NUMBER = "account_number";

    public static final String FIELD_CARD_HOLDER = "card_holder";
    public static final String FIELD_CARD_TYPE = "card_type";
    public static final String FIELD_CARD_NUMBER = "card_number";
    public static final String FIELD_CSC_CVV = "csc_cvv";
    public static final String FIELD_EXPIRATION_DATE = "expiration_date";
    public static final String FIELD_VALID_FROM = "valid_from";
    public static final String FIELD_EMERGENCY_CONTACT = "emergency_contact";
    public static final String FIELD_MEMBER_SINCE = "member_since";
    public static final String FIELD_NOTE = "note";

    public static final String FIELD_APP_ID = "app_id";
    public static final String FIELD_COLOR = "color";
    public static final String FIELD_ICON_NAME = "icon";

    /**
     * Values for the type field, which says how a row's value is meant to be shown or entered;
     * every new row starts as TYPE_TEXT.
     */
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_PASSWORD = "password";
    public static final String TYPE_URL = "url";
    public static final String TYPE_NUMBER = "number";
    public static final String TYPE_DATE = "date";
    public static final String TYPE_IMAGE = "image";

    /**
     * Category ids stored as plain ints in categoryId; a new row defaults to WEBSITE_CATEGORY (1).
     */
    public static final int WEBSITE_CATEGORY = 1;
    public static final int APP_CATEGORY = 2;
    public static final int BANK_CATEGORY = 3;
    public static final int CARD_CATEGORY = 4;


    public String name;
    /**
     * encryptedValue and value are separate fields with no link kept between them here; each has
     * its own getter and is parcelled on its own.
     */
    public String encryptedValue;
    public String value;
    public String type = TYPE_TEXT;
    public String itemId;
    public int categoryId = WEBSITE_CATEGORY;
    /**
     * Kept as an int rather than a boolean and parcelled with writeInt; new rows start at 1.
     */
    public int isDefault = 1;
    public int idx = 0;

    public String getEncryptedValue() {
        return encryptedValue;
    }

    /**
     * Returns the value field as it stands; nothing here derives it from encryptedValue.
     */
    public String getPlainValue() {
        return value;
    }

    /**
     * Matching ignores case, so a name of "IBAN" or "Iban" both reach the FIELD_IBAN branch and
     * return R.string.iban. The first matching branch wins. A null or empty name, or one that
     * matches no constant, comes back unchanged through the final return.
     */
    public String localizedName() {
        if(this.name != null && this.name.length() > 0) {
            // The application context is fetched only once the name is known to be non-empty,
            // because the string lookups need it.
            Context context = BigDApp.getAppContext();
            if (this.name.equalsIgnoreCase(FIELD_PASSWORD_NAME)) {
                return context.getString(R.string.password_text);
            } else if (this.name.equalsIgnoreCase(FIELD_URL_NAME)) {
                return context.getString(R.string.url_link);
            } else if (this.name.equalsIgnoreCase(FIELD_USERNAME_EMAIL_NAME)) {
                return context.getString(R.string.username_email);
            } else if (this.name.equalsIgnoreCase(FIELD_NUMBER)) {
                return context.getString(R.string.number);
            } else if (this.name.equalsIgnoreCase(FIELD_PIN)) {
                return context.getString(R.string.pin);
            } else if (this.name.equalsIgnoreCase(FIELD_MEMBER_NUMBER)) {
                return context.getString(R.string.member_number);
            } else if (this.name.equalsIgnoreCase(FIELD_CONTACT_NUMBER)) {
                return context.getString(R.string.contact_number);
            } else if (this.name.equalsIgnoreCase(FIELD_CODE_TYPE)) {
                return context.getString(R.string.code_type);
            } else if (this.name.equalsIgnoreCase(FIELD_TYPE_OF_ACCOUNT)) {
                return context.getString(R.string.type_of_account);
            } else if (this.name.equalsIgnoreCase(FIELD_BANK_BRANCH)) {
                return context.getString(R.string.bank_branch);
            } else if (this.name.equalsIgnoreCase(FIELD_IBAN)) {
                return context.getString(R.string.iban);
            } else if (this.name.equalsIgnoreCase(FIELD_SWIFT)) {
                return context.getString(R.string.swift);
            } else if (this.name.equalsIgnoreCase(FIELD_BANK_CONTACT_PERSON)) {
                return context.getString(R.string.bank_contact_person);
            } else if (this.name.equalsIgnoreCase(FIELD_BANK_CONTACT_NUMBER)) {
                return context.getString(R.string.bank_contact_number);
            } else if (this.name.equalsIgnoreCase(FIELD_CURRENCY)) {
                return context.getString(R.string.currency);
            } else if (this.name.equalsIgnoreCase(FIELD_HOLDER_NAME_NAME)) {
                return context.getString(R.string.holder_name);
            } else if (this.name.equalsIgnoreCase(FIELD_ACCOUNT_NUMBER)) {
                return context.getString(R.string.account_number);
            } else if (this.name.equalsIgnoreCase(FIELD_CARD_HOLDER)) {
                return context.getString(R.string.card_holder);
            } else if (this.name.equalsIgnoreCase(FIELD_CARD_TYPE)) {
                return context.getString(R.string.card_type);
            } else if (this.name.equalsIgnoreCase(FIELD_CARD_NUMBER)) {
                return context.getString(R.string.card_number);
            } else if (this.name.equalsIgnoreCase(FIELD_CSC_CVV)) {
                return context.getString(R.string.csc_cvv);
            } else if (this.name.equalsIgnoreCase(FIELD_EXPIRATION_DATE)) {
                return context.getString(R.string.expiration_date);
            } else if (this.name.equalsIgnoreCase(FIELD_EMERGENCY_CONTACT)) {
                return context.getString(R.string.emergency_contact);
            } else if (this.name.equalsIgnoreCase(FIELD_VALID_FROM)) {
                return context.getString(R.string.valid_from);
            } else if (this.name.equalsIgnoreCase(FIELD_MEMBER_SINCE)) {
                return context.getString(R.string.member_since);
            } else if (this.name.equalsIgnoreCase(FIELD_COLOR)) {
                return context.getString(R.string.color);
            } else if (this.name.equalsIgnoreCase(FIELD_NOTE)) {
                return context.getString(R.string.note);
            } else if (this.name.equalsIgnoreCase(FIELD_TITLE_NAME)) {
                return context.getString(R.string.item_name);
            } else if (this.name.equalsIgnoreCase(FIELD_ICON_NAME)) {
                return context.getString(R.string.icon);
            } else if (this.name.equalsIgnoreCase(FIELD_APP_ID)) {
                return context.getString(R.string.app_id);
            }
        }
        // Reached for null, empty or unrecognised names, so callers can get null back.
        return this.name;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class must write first, because the Parcel constructor calls super(in) before
        // reading this class's fields, and the two sides must stay in the same order.
        super.writeToParcel(dest, flags);

        dest.writeString(this.name);
        dest.writeString(this.encryptedValue);
        dest.writeString(this.value);
        dest.writeString(this.type);
        dest.writeString(this.itemId);
        dest.writeInt(this.categoryId);
        dest.writeInt(this.isDefault);
        dest.writeInt(this.idx);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public PasswordRow() {
    }

    private PasswordRow(Parcel in) {
        // Reads mirror writeToParcel exactly: the base fields first, then name, encryptedValue,
        // value, type, itemId, categoryId, isDefault, idx. Adding a field means adding it at the
        // same position on both sides.
        super(in);
        this.name = in.readString();
        this.encryptedValue = in.readString();
        this.value = in.readString();
        this.type = in.readString();
        this.itemId = in.readString();
        this.categoryId = in.readInt();
        this.isDefault = in.readInt();
        this.idx = in.readInt();
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild PasswordRow objects and
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<PasswordRow> CREATOR = new Parcelable.Creator<PasswordRow>() {
        @Override
        public PasswordRow createFromParcel(Parcel source) {
            return new PasswordRow(source);
        }

        @Override
        public PasswordRow[] newArray(int size) {
            return new PasswordRow[size];
        }
    };
}
