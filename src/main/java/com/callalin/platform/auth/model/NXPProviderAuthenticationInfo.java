/*
 * Holds the credentials and profile data for one provider login. The login type, id, email and
 * fbBizToken are fixed at construction. The password can live in a String that only the Parcel
 * constructor sets, or in a char array copied on construction, and getPasswordChars prefers the
 * non-blank String. copy and UpdateBuilder both rebuild through the five-argument constructor and
 * then assign gcid, encryptedMemberSN and name directly. toString emits JSON with the password
 * hidden and the email masked.
 */
package com.callalin.platform.auth.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents authentication information for a provider.
 * This class contains details necessary for provider-based login.
 */
public class NXPProviderAuthenticationInfo implements Parcelable {
    /**
     * This is an int code; getExternalAuthToken converts it to an NXToyLoginType to decide whether
     * a password is returned.
     */
    private final int loginType;
    private final String id;
    private final String email;
    /**
     * This field is assigned only when reading from a Parcel. When it is non-blank it overrides
     * passwordChars in getPasswordChars.
     */
    private String password;
    /**
     * This field is null when the constructor received null or after clearPasswordChars has run.
     */
    private char[] passwordChars;
    private final String fbBizToken;

    private String name;
    private String gcid;
    private String encryptedMemberSN;
    private String naverAccessToken;
    private Integer withdrawExpiresIn;

    /**
     * The shorter constructors chain down to the full one, defaulting email and then fbBizToken to
     * null.
     */
    public NXPProviderAuthenticationInfo(int loginType, String id, char[] passwordChars) {
        this(loginType, id, passwordChars, null);
    }

    public NXPProviderAuthenticationInfo(int loginType, String id, char[] passwordChars, String email) {
        this(loginType, id, passwordChars, email, null);
    }

    public NXPProviderAuthenticationInfo(int loginType, String id, char[] passwordChars, String email, String fbBizToken) {
        this.loginType = loginType;
        this.id = id;
        if (passwordChars != null) {
            // A private copy is taken, so a caller that later zeroes its own array does not erase
            // this object's password.
            this.passwordChars = Arrays.copyOf(passwordChars, passwordChars.length);
        }
        this.email = email;
        this.fbBizToken = fbBizToken;
    }

    public int getLoginType() {
        return loginType;
    }

    @Nullable
    public String getId() {
        return this.id;
    }

    @Nullable
    public char[] getPasswordChars() {
        // copy tests isNotEmpty instead, so a whitespace-only password such as "  " is skipped
        // here and passwordChars is returned, yet copy carries it over.
        if (NXStringUtil.isNotBlank(this.password)) {
            // This builds a fresh array on every call, so clearing the result leaves password
            // intact.
            return this.password.toCharArray();
        }
        else {
            // This returns the stored array itself, so a later clearPasswordChars zeroes the same
            // array a caller may still hold.
            return passwordChars;
        }
    }

    @Nullable
    public String getEmail() {
        return this.email;
    }

    @Nullable
    public String getFbBizToken() {
        return fbBizToken;
    }

    /**
     * The array is zeroed before its reference is dropped. The password String is unaffected, so
     * getPasswordChars can still return data afterwards when that String is set.
     */
    public void clearPasswordChars() {
        if (this.passwordChars != null ) {
            Arrays.fill(this.passwordChars, (char)0 );
            this.passwordChars = null;
        }
    }

    @Nullable
    public String getGcid() {
        return this.gcid;
    }

    @Nullable
    public String getEncryptedMemberSN() {
        return this.encryptedMemberSN;
    }

    @Nullable
    public String getName() {
        return this.name;
    }

    public  NXPProviderAuthenticationInfo copy(){
        char [] inputPasswordChars = null;
        // A String password from a Parcel is converted into chars; otherwise the array is copied.
        // In both cases the new instance ends up with password null and the value in
        // passwordChars.
        if(NXStringUtil.isNotEmpty(this.password)) {
            inputPasswordChars = this.password.toCharArray();
        }
        else {
            if (this.passwordChars != null) {
                inputPasswordChars = Arrays.copyOf(this.passwordChars, this.passwordChars.length);
            }
        }

        // The constructor copies inputPasswordChars once more, so the copy never shares an array
        // with this object.
        NXPProviderAuthenticationInfo info =  new NXPProviderAuthenticationInfo(loginType, id, inputPasswordChars, email, fbBizToken);
        info.gcid = this.gcid;
        info.encryptedMemberSN = this.encryptedMemberSN;
        info.name = this.name;

        return info;
    }

    /**
     * Returns the password as a string for login types authenticated by an external provider.
     *
     * @return the token to send for external authentication, or null for internal login types
     */
    @Nullable
    public String getExternalAuthToken() {
        // The internal login types listed here break out and return null. Every other type returns
        // the password as a String, for example a non-null password for a type outside this list.
        switch (NXToyLoginType.convertIntLoginTypeToEnumLoginType(loginType)) {
            case LoginTypeNXCom:
            case LoginTypeNXArena:
            case LoginTypeEmail:
            case LoginTypeNXJapan:
            case LoginTypeGameCenter:
            case LoginTypeGuest:
                break;
            default:
                // Going through getPasswordChars lets the String password win and lets subclasses
                // supply their own password.
                char[] password = getPasswordChars();
                if (password != null) {
                    return new String(password);
                }
        }

        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the protected Parcel constructor read for read.
        dest.writeInt(loginType);
        dest.writeString(id);
        dest.writeString(password);
        // writeCharArray records null distinctly, and createCharArray then restores it as null.
        dest.writeCharArray(passwordChars);
        dest.writeString(email);
        dest.writeString(fbBizToken);
        dest.writeString(naverAccessToken);
        dest.writeString(gcid);
        dest.writeString(encryptedMemberSN);
        dest.writeString(name);
    }

    public static final Creator CREATOR = new Creator<NXPProviderAuthenticationInfo>() {
        @Override
        public NXPProviderAuthenticationInfo createFromParcel(Parcel in) {
            return new NXPProviderAuthenticationInfo(in);
        }

        @Override
        public NXPProviderAuthenticationInfo[] newArray(int size) {
            return new NXPProviderAuthenticationInfo[size];
        }

    };

    /**
     * This reads the fields back in exactly the order writeToParcel wrote them.
     */
    protected NXPProviderAuthenticationInfo(Parcel in) {
        this.loginType = in.readInt();
        this.id = in.readString();
        this.password = in.readString();
        this.passwordChars = in.createCharArray();
        this.email = in.readString();
        this.fbBizToken = in.readString();
        this.naverAccessToken = in.readString();
        this.gcid = in.readString();
        this.encryptedMemberSN = in.readString();
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Produces a new instance from an original, replacing only the values that were set. A null
     * field means "keep the original", so a setter given null cannot clear a value.
     */
    public static class UpdateBuilder {
        @NonNull
        private final NXPProviderAuthenticationInfo originalAuthInfo;

        @Nullable
        private Integer loginType;

        @Nullable
        private String gcid;

        @Nullable
        private String encryptedMemberSN;

        @Nullable
        private String name;


        public UpdateBuilder(@NonNull NXPProviderAuthenticationInfo original) {
            this.originalAuthInfo = original;
        }

        @NonNull
        public NXPProviderAuthenticationInfo build() {
            // If setLoginType was never called, loginType is null and the original's type is
            // reused. The other three fields follow the same rule.
            int updatedLoginType = (this.loginType != null) ? this.loginType : originalAuthInfo.loginType;
            String updatedGcid = (this.gcid == null) ? originalAuthInfo.gcid : this.gcid;
            String updatedEncryptedMemberSN = (this.encryptedMemberSN == null) ? originalAuthInfo.encryptedMemberSN : this.encryptedMemberSN;
            String updatedName = (this.name == null) ? originalAuthInfo.name : this.name;

            // The password comes from getPasswordChars, so a parcel-read String password becomes
            // the new object's passwordChars, copied by the constructor.
            NXPProviderAuthenticationInfo updated = new NXPProviderAuthenticationInfo(
                    updatedLoginType,
                    originalAuthInfo.id,
                    originalAuthInfo.getPasswordChars(),
                    originalAuthInfo.email,
                    originalAuthInfo.fbBizToken
            );
            updated.gcid = updatedGcid;
            updated.encryptedMemberSN = updatedEncryptedMemberSN;
            updated.name = updatedName;

            return updated;
        }

        @NonNull
        public UpdateBuilder setLoginType(int loginType) {
            this.loginType = loginType;
            return this;
        }

        @NonNull
        public UpdateBuilder setGcid(@Nullable String gcid) {
            this.gcid = gcid;
            return this;
        }

        @NonNull
        public UpdateBuilder setEncryptedMemberSN(@Nullable String encryptedMemberSN) {
            this.encryptedMemberSN = encryptedMemberSN;
            return this;
        }

        @NonNull
        public UpdateBuilder setName(@Nullable String name) {
            this.name = name;
            return this;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Builds the map and serializes it through NXJsonUtil. The password, gcid and name are
        // never included.
        Map<String, Object> jsonMap =  new HashMap<String, Object>();

        jsonMap.put("loginType", loginType);
        jsonMap.put("id", id);
        // The literal "hidden" stands in for any password, so logging this object does not reveal
        // it.
        jsonMap.put("pw", "hidden");
        jsonMap.put("email", NXStringUtil.getMaskedEmail(email));
        jsonMap.put("fbBizToken", fbBizToken);
        jsonMap.put("encryptedMemberSN", encryptedMemberSN);

        return NXJsonUtil.toJsonString(jsonMap );
    }
}
