package kr.co.callalin.android.sns;

/** A user of a provider, as its friend lists give them: the provider's id and the display name. */
public class NPAuthUser {

    public final String id;
    public final String name;

    public NPAuthUser(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }
}
