/*
 * Keeps one lazily created LoginManager holding the supported social login types, the default read
 * and publish permission lists, a callback field and the current UserProfile. Creating the
 * instance restores a saved profile from the private "core.user" SharedPreferences, so
 * CoreConfig.context must be set before the first getInstance() call. A profile is built only when
 * a stored id other than "0" exists; otherwise it stays null until setProfile is called.
 */
package core.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import core.CoreConfig;

import java.util.ArrayList;
import java.util.List;

public class LoginManager {

    private List<SocialType> m_lstSocialType;

    private String[] m_arReadPermissions;
    private String[] m_arPublishPermissions;

    private LoginCallback m_callback;

    private UserProfile m_profile;

    private static LoginManager m_instance;

    /**
     * The first call also reads SharedPreferences on the calling thread.
     */
    public static LoginManager getInstance() {
        if (m_instance == null) {
            m_instance = new LoginManager();
        }
        return m_instance;
    }

    public enum SocialType {
        FACEBOOK(1),
        GOOGLE_PLUS(2);

        /**
         * Numeric code stored under "socialType" in preferences; loadProfile compares the stored
         * value against it.
         */
        int m_iValue;

        private SocialType(int value)
        {
            this.setValue(value);
        }

        private void setValue(int value)
        {
            m_iValue = value;
        }

        public int getValue()
        {
            return m_iValue;
        }
    }

    public enum Gender {
        MALE(1),
        FEMALE(2);

        /**
         * Numeric code stored under "genderType" in preferences.
         */
        int m_iValue;

        private Gender(int value) {
            this.setValue(value);
        }

        private void setValue(int value) {
            m_iValue = value;
        }

        public int getValue() {
            return m_iValue;
        }
    }

    private LoginManager() {
        super();
        List<SocialType> arTypes = new ArrayList<SocialType>();
        arTypes.add(SocialType.FACEBOOK);
        arTypes.add(SocialType.GOOGLE_PLUS);
        this.setSocialTypes(arTypes);

        // Defaults applied at creation. Each setter replaces the whole array rather than adding to
        // it.
        this.setReadPermissions("public_profile", "email");
        this.setPublishPermissions("email", "gender");

        this.loadProfile();
    }

    public LoginManager setProfile(UserProfile profile) {
        m_profile = profile;
        return this;
    }

    private void setSocialTypes(List<SocialType> lstTypes) {
        m_lstSocialType = lstTypes;
    }

    public LoginCallback getCallback() {
        return m_callback;
    }

    public LoginManager setReadPermissions(String... permissions) {
        m_arReadPermissions = permissions;
        return this;
    }

    public LoginManager setPublishPermissions(String... permissions) {
        m_arPublishPermissions = permissions;
        return this;
    }

    /**
     * A missing id reads as "0", which means no saved user. If the stored id is not a number,
     * Long.parseLong throws NumberFormatException and construction fails. A missing externalId or
     * externalUri reads as "0", and other missing strings read as empty.
     */
    private void loadProfile() {
        SharedPreferences preferences = CoreConfig.context.getSharedPreferences("core.user", Context.MODE_PRIVATE);
        if (!preferences.getString("id", "0").equalsIgnoreCase("0")) {
            Long userId = Long.parseLong(preferences.getString("id", "0"));
            String externalId = preferences.getString("externalId", "0");
            String externalUri = preferences.getString("externalUri", "0");

            // A missing key defaults to FACEBOOK's code 1, and any code other than 1 maps to
            // GOOGLE_PLUS, so a stored 2 or 7 both give GOOGLE_PLUS. Gender below works the same
            // way, with everything but 1 mapping to FEMALE.
            SocialType socialType = preferences.getInt("socialType", SocialType.FACEBOOK.getValue()) == SocialType.FACEBOOK.getValue() ?
                    SocialType.FACEBOOK :
                    SocialType.GOOGLE_PLUS;

            Gender gender = preferences.getInt("genderType", Gender.MALE.getValue()) == Gender.MALE.getValue() ?
                    Gender.MALE :
                    Gender.FEMALE;

            String name = preferences.getString("name", "");
            String firstName = preferences.getString("firstName", "");
            String email = preferences.getString("email", "");
            String imageUri = preferences.getString("imageUri", "");

            this.setProfile(new UserProfile(socialType, externalId, externalUri, gender, name, firstName, email, imageUri)
                    .setUserId(userId));
        }
    }


    /* CALLBACK INTERFACE */
    public interface LoginCallback {
        /**
         * Takes the same parameters as Activity.onActivityResult, so a login activity's result can
         * be passed on through it.
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

}
