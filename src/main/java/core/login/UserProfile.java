/*
 * Holds a signed-in user's data. The eight-argument constructor fills every field except userId,
 * which is set afterwards through the chainable setUserId, as LoginManager.loadProfile does. The
 * no-argument constructor leaves all fields null.
 */
package core.login;

public class UserProfile {

    /**
     * A boxed Long, so null means no id has been assigned.
     */
    private Long userId;
    private LoginManager.SocialType socialType;
    private String externalId;
    private String externalUri;
    private LoginManager.Gender gender;
    private String name;
    private String firstName;
    private String email;
    private String imageUri;

    public UserProfile(LoginManager.SocialType socialType, String externalId, String externalUri, LoginManager.Gender gender, String name, String firstName, String email, String imageUri) {
        super();
        this.setSocialType(socialType);
        this.setExternalId(externalId);
        this.setExternalUri(externalUri);
        this.setGender(gender);
        this.setName(name);
        this.setFirstName(firstName);
        this.setEmail(email);
        this.setImageUri(imageUri);
    }

    public UserProfile() {
        super();
    }

    private void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    private void setSocialType(LoginManager.SocialType socialType) {
        this.socialType = socialType;
    }

    private void setName(String name) {
        this.name = name;
    }

    private void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    private void setEmail(String email) {
        this.email = email;
    }

    /**
     * Public and chainable, unlike most setters here, so the image can be replaced after
     * construction.
     */
    public UserProfile setImageUri(String imageUri) {
        this.imageUri = imageUri;
        return this;
    }

    private void setGender(LoginManager.Gender gender) {
        this.gender = gender;
    }

    private void setExternalUri(String externalUri) {
        this.externalUri = externalUri;
    }

    /**
     * Returns this so it can be chained onto the constructor call.
     */
    public UserProfile setUserId(Long userId) {
        this.userId = userId;
        return this;
    }
}
