package pelnevex.ho.fti.iot.rogobaby.cloud.fptid;

/**
 * A token pair as the identity service answers it. expires_in is in seconds.
 */
public class FptIdToken {
    private String access_token;
    private String refresh_token;
    private long expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public long getExpires_in() {
        return expires_in;
    }
}
