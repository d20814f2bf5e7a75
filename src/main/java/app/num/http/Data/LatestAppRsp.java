/*
 * Carries two version triples as strings, a latest major, minor and revision and an enforced
 * major, minor and revision, plus release-note text. Every member is a plain getter or setter, and
 * nothing parses, compares or validates the values.
 */
package app.num.http.Data;

public class LatestAppRsp {

    /**
     * Version parts are strings, so comparing them as text puts "10" before "9"; callers that
     * order versions must convert them to numbers first.
     */
    String latestMajor;
    String latestMinor;
    String latestRev;
    String releaseNote;
    String enforcedMajor;
    String enforcedMinor;
    String enforcedRev;

    public String getLatestMajor() {
        return latestMajor;
    }

    public void setLatestMajor(String latestMajor) {
        this.latestMajor = latestMajor;
    }

    public String getLatestMinor() {
        return latestMinor;
    }

    public void setLatestMinor(String latestMinor) {
        this.latestMinor = latestMinor;
    }

    public String getLatestRev() {
        return latestRev;
    }

    public void setLatestRev(String latestRev) {
        this.latestRev = latestRev;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    public String getEnforcedMajor() {
        return enforcedMajor;
    }

    public void setEnforcedMajor(String enforcedMajor) {
        this.enforcedMajor = enforcedMajor;
    }

    public String getEnforcedMinor() {
        return enforcedMinor;
    }

    public void setEnforcedMinor(String enforcedMinor) {
        this.enforcedMinor = enforcedMinor;
    }

    public String getEnforcedRev() {
        return enforcedRev;
    }

    public void setEnforcedRev(String enforcedRev) {
        this.enforcedRev = enforcedRev;
    }
}
