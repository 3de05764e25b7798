package pelnevex.ho.fti.iot.rogobaby.cloud.fptid;

/**
 * The signed-in user as the identity service answers it.
 */
public class FptIdUserInfo {
    private long id;

    public long getId() {
        return id;
    }
}
