package com.obsatro.malibu.webservice.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * User entity which is used in the Webservice layer.
 */
public class User {
    /**
     * JSON field names used by the webservice. Renaming a Java field is safe, but changing a
     * SerializedName changes the wire format.
     */
    @SerializedName("email")
    private String mEmail;
    @SerializedName("first_name")
    private String mFirstName;
    @SerializedName("last_name")
    private String mLastName;
    @SerializedName("country_code")
    private String mCountryCode;
    @SerializedName("birthdate")
    private Date mBirthDate;
    /**
     * A primitive boolean, so a missing "newsletter" key reads as false and "unset" cannot be
     * expressed.
     */
    @SerializedName("newsletter")
    private boolean mNewsletter;
    @SerializedName("gender")
    private String mGender;
    @SerializedName("locale")
    private String mLocale;

    /**
     * Constructor for user data. It accepts only email as not null mandatory field. Other fields can be null.
     *
     * @param email User email (login). This is mandatory field! Should not be null.
     */
    public User(final String email) {
        // Email is stored as given, with no null check here. Every other field stays null, and
        // newsletter stays false.
        setEmail(email);
    }

    /**
     * Constructor for user data.
     *
     * @param email       User email (login). This is mandatory field! Should not be null.
     * @param firstName   First name. May be null.
     * @param lastName    Last name. May be null.
     * @param countryCode Country code. May be null.
     * @param birthdate   User birthdate. May be null.
     * @param newsletter  True if user is subscribed to the newsletter.
     * @param gender      User gender. May be null.
     * @param locale      Locale used for language values. May be null.
     */
    public User(final String email, final String firstName, final String lastName, final String countryCode, final Date birthdate, final boolean newsletter, final String gender, final String
            locale) {
        // Assigns through the setters, so any rule later added to a setter also applies to
        // construction.
        setEmail(email);
        setFirstName(firstName);
        setLastName(lastName);
        setCountryCode(countryCode);
        setBirthDate(birthdate);
        setNewsletter(newsletter);
        setGender(gender);
        setLocale(locale);
    }

    /**
     * Gets user email.
     *
     * @return Email.
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Sets user email.
     *
     * @param email Email to set.
     */
    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Gets user first name.
     *
     * @return First name or null if not set.
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * Sets user first name.
     *
     * @param firstName First name to set.
     */
    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    /**
     * Gets user last name.
     *
     * @return Last name or null if not set.
     */
    public String getLastName() {
        return mLastName;
    }

    /**
     * Sets user last name.
     *
     * @param lastName Last name to set.
     */
    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    /**
     * Gets user country code.
     *
     * @return Country code or null if not set.
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Sets user country code.
     *
     * @param countryCode Country code to set.
     */
    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    /**
     * Gets user birth date.
     *
     * @return Birth date or null if not set.
     */
    public Date getBirthDate() {
        // Returns the stored Date itself, so changing it also changes this user's birth date.
        return mBirthDate;
    }

    /**
     * Sets user birth date.
     *
     * @param birthDate Birth date to set. May be null.
     */
    public void setBirthDate(Date birthDate) {
        // Keeps the caller's Date reference rather than a copy.
        mBirthDate = birthDate;
    }

    /**
     * Gets user's newsletter.
     *
     * @return True if user is subscribed to the newsletter. False otherwise.
     */
    public boolean isNewsletter() {
        return mNewsletter;
    }

    /**
     * Sets user's newsletter.
     *
     * @param newsletter True if user is subscribed to the newsletter, otherwise false.
     */
    public void setNewsletter(boolean newsletter) {
        mNewsletter = newsletter;
    }

    /**
     * Gets user's gender.
     *
     * @return User's gender or null if it is not set.
     */
    public String getGender() {
        return mGender;
    }

    /**
     * Sets user's gender.
     *
     * @param gender User's gender or null to set gender as unset.
     */
    public void setGender(String gender) {
        mGender = gender;
    }

    /**
     * Gets user's locale for language values.
     *
     * @return User's locale or null if is not set.
     */
    public String getLocale() {
        return mLocale;
    }

    /**
     * Sets user's locale.
     *
     * @param locale Locale to set or null to set locale value to unset.
     */
    public void setLocale(String locale) {
        mLocale = locale;
    }
}
