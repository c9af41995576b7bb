/*
 * Checks the authentication models. A pending result must survive a write to and read from a
 * Parcel, a copy of provider info must be separate from its source, and toString must give JSON
 * that hides the password and masks the email. The external token depends on the login type.
 * facebookInfo builds the shared provider info, and throughParcel does the round trip that two
 * tests rely on.
 */
package com.callalin.platform.auth.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The auth models go through a Parcel, copy, and show as JSON as their code says.
 */
@RunWith(RobolectricTestRunner.class)
public class NXPAuthenticationInfoTest {
    private static final int FACEBOOK = NXToyLoginType.LoginTypeFaceBook.getValue();

    private static NXPProviderAuthenticationInfo facebookInfo() {
        NXPProviderAuthenticationInfo info = new NXPProviderAuthenticationInfo(
                FACEBOOK, "fb1", "secret".toCharArray(), "user@mail.com", "biz");
        // The update builder adds a gcid and a name to an info built from login type, id,
        // password, email and biz token.
        return new NXPProviderAuthenticationInfo.UpdateBuilder(info).setGcid("g1").setName("Kim").build();
    }

    private static NXPPendingAuthenticationInfo throughParcel(NXPPendingAuthenticationInfo info) {
        Parcel parcel = Parcel.obtain();
        try {
            info.writeToParcel(parcel, 0);
            // Writing leaves the position at the end, so it is rewound to 0 for createFromParcel
            // to read from the start; recycle in finally releases the parcel even if reading
            // throws.
            parcel.setDataPosition(0);
            return NXPPendingAuthenticationInfo.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void pendingInfoParcelsCopiesAndShowsAsJson() {
        // The four-argument constructor takes the provider info, the value getNexonSN returns
        // (77), npsn 123 and error code 1202, and withdrawExpiresIn stays 0.
        NXPPendingAuthenticationInfo back = throughParcel(new NXPPendingAuthenticationInfo(facebookInfo(), 77L, 123L, 1202));
        assertEquals(1202, back.getErrorCode());
        assertEquals(123L, back.getNpsn());
        assertEquals(77L, back.getNexonSN());
        assertEquals(0, back.getWithdrawExpiresIn());

        NXPProviderAuthenticationInfo copy = back.getProviderAuthenticationInfo().copy();
        // Clearing the password on the copy must leave the original's password chars intact, which
        // the assertArrayEquals below checks.
        copy.clearPasswordChars();
        NXPProviderAuthenticationInfo info = back.getProviderAuthenticationInfo();
        assertEquals(FACEBOOK, info.getLoginType());
        assertEquals("fb1", info.getId());
        assertArrayEquals("secret".toCharArray(), info.getPasswordChars());
        assertEquals("user@mail.com", info.getEmail());
        assertEquals("biz", info.getFbBizToken());
        assertEquals("g1", info.getGcid());
        assertEquals("Kim", info.getName());

        String json = info.toString();
        JsonObject shown = JsonParser.parseString(json).getAsJsonObject();
        assertEquals("fb1", shown.get("id").getAsString());
        // pw is shown as hidden, the email is partly masked, and the password text appears nowhere
        // in the JSON.
        assertEquals("hidden", shown.get("pw").getAsString());
        assertEquals("us**@mail.com", shown.get("email").getAsString());
        assertFalse(json.contains("secret"));
    }

    @Test
    public void unreadableProviderInfoBecomesNotLoginedPlaceholder() {
        // A null provider info does not come back as null: reading yields a placeholder with the
        // not-logined type and an empty id, while the withdraw expiry of 30 and error code 1301
        // come through.
        NXPPendingAuthenticationInfo back = throughParcel(new NXPPendingAuthenticationInfo(null, 30, 1301));
        assertEquals(NXToyLoginType.LoginTypeNotLogined.getValue(), back.getProviderAuthenticationInfo().getLoginType());
        assertEquals("", back.getProviderAuthenticationInfo().getId());
        assertEquals(30, back.getWithdrawExpiresIn());
        assertEquals(1301, back.getErrorCode());
    }

    @Test
    public void externalTokenOnlyForProviderTypesAndKrpcForwardsInnerInfo() {
        // For this provider login the external token is the password, while a guest login gives
        // null.
        assertEquals("secret", facebookInfo().getExternalAuthToken());
        assertNull(new NXPProviderAuthenticationInfo(NXToyLoginType.LoginTypeGuest.getValue(), "g", "pw".toCharArray())
                .getExternalAuthToken());

        int gameCenter = NXToyLoginType.LoginTypeGameCenter.getValue();
        // The krpc wrapper forwards id and gcid from its inner info but gives no external token
        // for the game center type; with a null inner info, both id and password are null.
        NXPKrpcProviderAuthenticationInfo krpc = new NXPKrpcProviderAuthenticationInfo(gameCenter, facebookInfo(), "sec", 9L);
        assertEquals("fb1", krpc.getId());
        assertEquals("g1", krpc.getGcid());
        assertNull(krpc.getExternalAuthToken());
        NXPKrpcProviderAuthenticationInfo empty = new NXPKrpcProviderAuthenticationInfo(gameCenter, null, "sec", null);
        assertNull(empty.getId());
        assertNull(empty.getPasswordChars());
    }
}
